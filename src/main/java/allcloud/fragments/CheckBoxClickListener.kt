/*
 * Keeps the fragment's selection set in step with a row's checkbox: each click reads whether that
 * checkbox is ticked and adds or removes the row's item to match.
 */
package allcloud.fragments

import allcloud.db.DriveItem
import android.view.View
import android.widget.CheckBox
import com.mellania.QKSMS.R

class CheckBoxClickListener(
    private val itemView: View,
    private val adapter: FilesFragment.MyRecyclerViewAdapter,
    private val item: DriveItem,
    private val holder: FilesFragment.MyRecyclerViewAdapter.ViewHolder,
    private val position: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        // The state comes from the checkbox inside the row view, not from the view that was
        // clicked.
        val isChecked = itemView.findViewById<CheckBox>(R.id.checkbox).isChecked
        if (isChecked) {
            adapter.fragment.selections.add(item)
        } else {
            adapter.fragment.selections.remove(item)
        }
    }
}
