package allcloud.fragments

import all.drive.R
import allcloud.App
import allcloud.db.DriveItem
import allcloud.main.AppUtil
import allcloud.main.FileActionsManager
import allcloud.main.ShareUtil
import android.annotation.SuppressLint
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.view.ActionMode
import androidx.appcompat.view.menu.MenuBuilder
import com.mellania.QKSMS.common.Navigator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import lib.utils.Utils

/**
 * The single-item actions of a row's menu (menu_drive_item).
 */
@SuppressLint("RestrictedApi")
class ContextMenuCallback(
    private val adapter: FilesFragment.MyRecyclerViewAdapter,
    private val item: DriveItem
) : MenuBuilder.Callback {
    /**
     * Returning true marks the entry handled. Ids not listed return false, so the menu treats them
     * as not handled.
     */
    override fun onMenuItemSelected(menu: MenuBuilder, menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            R.id.action_open -> adapter.openItem(item)
            R.id.action_download -> adapter.download(item)
            R.id.action_add_virtual_drive -> adapter.addVirtualDrive(item)
            R.id.action_delete -> adapter.delete(item)
            R.id.action_share -> {
                // Only a local image can be handed out through the FileProvider.
                if (item.isImage && item.provider == "Local Drive")
                    // The item's mime type must be set here: a null one throws before sharing.
                    ShareUtil.shareImage(adapter.fragment.requireContext(), item._id, item.mimeType!!)
                else
                    Utils.toast(App.context, "only images on this phone can be shared")
            }
            else -> return false
        }
        return true
    }

    /**
     * Nothing depends on the menu's mode.
     */
    override fun onMenuModeChange(menu: MenuBuilder) {}
}

/**
 * The Snackbar's action after an item was added to the virtual drive: open it.
 */
object AddVirtualDriveClick : View.OnClickListener {
    override fun onClick(view: View) {
        Navigator.showVirtualDrive()
    }
}

/**
 * Selection mode: FileActionsManager's bottom bar shows the actions for the selected rows.
 */
class ActionModeCallback : ActionMode.Callback {
    /**
     * The mode is kept so FileActionsManager can end it later. Returning true starts selection
     * mode; false would cancel it.
     */
    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        FileActionsManager._actionMode = mode
        FileActionsManager.showTransferActions()
        return true
    }

    /**
     * False: the menu is not changed, since the bottom bar carries the actions.
     */
    override fun onPrepareActionMode(mode: ActionMode, menu: Menu) = false

    /**
     * No action-mode entries are handled here.
     */
    override fun onActionItemClicked(mode: ActionMode, item: MenuItem) = false

    override fun onDestroyActionMode(mode: ActionMode) {
        FileActionsManager._actionMode = null
        // The selection is cleared before the redraw below, so rows lose their selected look.
        FilesFragment.selectedItems.clear()
        // While a paste is pending, the bar stays for it after the selection ends.
        if (!FileActionsManager.isPasting()) FileActionsManager.hide()
        (FileActionsManager._currentFragment as? FilesFragment)?.view
            ?.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recycler_view)?.adapter?.notifyDataSetChanged()
    }
}

/**
 * Downloads the item into the Downloads folder and shows its progress.
 */
suspend fun downloadTask(adapter: FilesFragment.MyRecyclerViewAdapter, item: DriveItem) {
    try {
        // A null progress means there is nothing to show; the task ends quietly.
        val progress = item.download() ?: return
        // The progress fragment must be shown on the main thread. A fragment no longer attached
        // has no activity, so nothing is shown.
        withContext(Dispatchers.Main) {
            adapter.fragment.activity?.let { AppUtil.showTransferProgressFragment(it, progress) }
        }
    } catch (e: Exception) {
        // Every failure ends as a toast; a null message shows an empty one.
        Utils.toast(App.context, e.message)
    }
}

/**
 * Deletes the item on its drive and drops it from the listing.
 */
suspend fun deleteTask(adapter: FilesFragment.MyRecyclerViewAdapter, item: DriveItem) {
    try {
        // The row is dropped only after the remote delete completes; a failure keeps it listed.
        withContext(Dispatchers.IO) { item.remove().await() }
        adapter.fragment.currentFiles.remove(item)
        adapter.notifyDataSetChanged()
    } catch (e: Exception) {
        Utils.toast(App.context, e.message)
    }
}
