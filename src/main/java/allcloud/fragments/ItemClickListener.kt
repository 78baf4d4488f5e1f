/*
 * Handles a tap on a row. While any item is selected, the tap toggles that item's selection and
 * redraws only that row. Otherwise it saves the list's scroll position and opens the item.
 */
package allcloud.fragments

import allcloud.db.DriveItem
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mellania.QKSMS.R

class ItemClickListener(private val adapter: FilesFragment.MyRecyclerViewAdapter, private val item: DriveItem, private val holder: FilesFragment.MyRecyclerViewAdapter.ViewHolder, private val position: Int): View.OnClickListener{
    override fun onClick(view: View) {
        if(FilesFragment.selectedItems.size > 0) {
            if(FilesFragment.selectedItems.contains(item))
                FilesFragment.selectedItems.remove(item)
            else
                FilesFragment.selectedItems.add(item)
            adapter.notifyItemChanged(position)
        } else {
            // view!! throws if the fragment has no view, and the cast requires a
            // LinearLayoutManager.
            val layoutManager = adapter.fragment.view!!.findViewById<RecyclerView>(R.id.recycler_view)?.layoutManager
            val pos = (layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
            // A first visible position of 0 or below is not stored, so the last saved position
            // stays.
            if(pos > 0) { adapter.fragment.scrollPosition = pos }
            adapter.openItem(item)
        }
    }
}
