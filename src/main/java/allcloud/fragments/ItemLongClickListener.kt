/*
 * Starts selection mode on a long press: it marks the item selected, redraws its row and starts
 * the activity's support action mode with the adapter's callback.
 */
package allcloud.fragments

import allcloud.db.DriveItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity

class ItemLongClickListener(private val adapter: FilesFragment.MyRecyclerViewAdapter, private val item: DriveItem, private val holder: FilesFragment.MyRecyclerViewAdapter.ViewHolder, private val position: Int): View.OnLongClickListener {
    override fun onLongClick(view: View): Boolean {
        FilesFragment.selectedItems.add(item)
        adapter.notifyItemChanged(position)
        (adapter.fragment.activity as AppCompatActivity).startSupportActionMode(adapter.getActionModeCallback())
        // Returning true consumes the long press, so no ordinary click follows.
        return true
    }
}
