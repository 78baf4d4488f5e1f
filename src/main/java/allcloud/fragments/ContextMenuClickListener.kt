/*
 * Opens the adapter's actions context menu for one row's item, anchored to the view that was
 * clicked.
 */
package allcloud.fragments

import allcloud.db.DriveItem
import android.view.View

class ContextMenuClickListener(
    private val adapter: FilesFragment.MyRecyclerViewAdapter,
    private val item: DriveItem,
    private val holder: FilesFragment.MyRecyclerViewAdapter.ViewHolder,
    private val position: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        adapter.createActionsContextMenu(view, item)
    }
}
