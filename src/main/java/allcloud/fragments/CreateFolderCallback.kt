/*
 * Turns the text entered in a dialog into a new folder inside the fragment's current folder. It
 * creates the folder on an IO coroutine, then puts the item first in the list on the main thread,
 * and shows any failure as a toast.
 */
package allcloud.fragments

import allcloud.App
import allcloud.db.DriveItem
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.mellania.QKSMS.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import lib.utils.Utils

class CreateFolderCallback(private val fragment: FilesFragment) : ((MaterialDialog, CharSequence) -> Unit) {
    override fun invoke(dialog: MaterialDialog, text: CharSequence) {
        // The id is the current folder's id, a slash and the entered text; for current id "root"
        // and text "Docs" it is "root/Docs".
        val driveItem = DriveItem("${fragment.currentFolder._id}/${text}", fragment.currentFolder.provider, isFolder = true)

        // The user and the parent fields come from the current folder, so the new item belongs to
        // the folder being shown.
        driveItem.user = fragment.currentFolder.user
        driveItem.parentId = fragment.currentFolder._id
        driveItem.parentPath = fragment.currentFolder.path
        driveItem.name = text.toString()

        kotlinx.coroutines.GlobalScope.launch(Dispatchers.IO) {
            try {
                // await suspends until the folder exists, so a failed creation never reaches the
                // list.
                driveItem.createFolder().await()

                kotlinx.coroutines.GlobalScope.launch(Dispatchers.Main) {
                    fragment.currentFiles.add(0, driveItem)
                    // The list and its adapter change on the main thread because list views may
                    // only change there; a screen left in the meantime has no view to notify.
                    fragment.view?.findViewById<RecyclerView>(R.id.recycler_view)?.adapter?.notifyDataSetChanged()
                }
            } catch (e: Exception) {
                Utils.toast(App.context, e.message)
            }
        }

    }
}
