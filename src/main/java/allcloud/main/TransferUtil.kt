package allcloud.main

import allcloud.db.DriveItem
import allcloud.fragments.TransfersFragment
import android.app.Activity
import android.os.Environment
import androidx.appcompat.app.AppCompatActivity
import com.orhanobut.logger.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import lib.transfer.TransferManager
import lib.transfer.TransferSource
import lib.transfer.TransferTarget
import lib.utils.Utils
import java.io.File
import java.io.IOException

object TransferUtil {
    /**
     * Copies Files and Folders
     */
    fun copy(activity: Activity, items: List<DriveItem>, toFolder: DriveItem) {
        // This returns at once. The transfers dialog below opens while copying is still running,
        // and any exception stops the remaining items.
        GlobalScope.launch(Dispatchers.IO) {
            try {
                copyRecursive(items, toFolder)
            } catch (e: Exception) {
                Utils.toast(activity, e.message)
            }
        }

        if (activity is AppCompatActivity) {
            TransfersFragment(true).show(activity.supportFragmentManager, "")
        }
    }

    /**
     * Maps new Files recursively to the user's Drives and calls TransferManager#queue.
     * This processes the copy/paste jobs.
     *
     * @param source [DriveItem] List to transfer Files from
     * @param item Folder [DriveItem] to transfer Files to
     */
    private suspend fun copyRecursive(source: List<DriveItem>, item: DriveItem) {
        // Folders run before files, and each new folder's creation is awaited before its contents
        // are listed and copied into it, so targets always have an existing parent.
        source.filter { it.isFolder }.forEach {
            val newFolder = DriveItem(item._id + "/" + it.name, item.provider, true)
            newFolder.user = item.user
            newFolder.name = it.name
            newFolder.path = item.path + "/" + it.name
            newFolder.parentId = item._id
            newFolder.parentPath = item.path
            // create folder
            newFolder.createFolder().await()
            // transfer folder recursively
            val items = it.getFolderItems().await()
            copyRecursive(items, newFolder)
        }

        source.filter { !it.isFolder }.forEach {
            // A null source or target (no drive on the item) is still passed to queue unchanged.
            val transferSource: TransferSource? = it.drive?.createTransferSource(it)?.await()
            val newFile = DriveItem(item._id + "/" + it.name, item.provider)
            newFile.user = item.user
            newFile.name = it.name
            newFile.path = item.path + "/" + it.name
            newFile.parentId = item._id
            newFile.parentPath = item.path
            newFile.mimeType = it.mimeType
            // create transfer target
            val target: TransferTarget? = item.drive?.createTransferTarget(newFile)?.await()
            // add transfer job to queue
            TransferManager.queue(transferSource, target)
            Logger.d(newFile.name)
        }
    }

    /**
     * Downloads Files and Folders to the given folder, or to the Downloads folder if none is given
     */
    fun download(activity: Activity, items: List<DriveItem>, item: DriveItem?) {
        GlobalScope.launch(Dispatchers.IO) {
            var folder = item
            // download to Downloads
            if (folder == null) {
                // Without a given folder, files go to the public Downloads directory through a
                // local-drive item.
                val downloadsFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                folder = DriveItem(downloadsFolder.absolutePath, "Local Drive", true)
            }
            downloadFolders(items, folder)
            if (activity is AppCompatActivity) {
                // The dialog is shown on the main thread, only after every download in the tree
                // has been started.
                GlobalScope.launch(Dispatchers.Main) {
                    TransfersFragment().show(activity.supportFragmentManager, "")
                }
            }
        }
    }

    /**
     * Creates new directories recursively and downloads the Files into them
     *
     * @param list List of [DriveItem]s to download
     * @param item Base Folder [DriveItem]
     */
    private suspend fun downloadFolders(list: List<DriveItem>, item: DriveItem) {
        item.createFolder().await()

        // Entries whose name would resolve outside the target folder are dropped without any
        // message, together with everything below them.
        list.filter { it.isFolder && isWithinFolder(item._id, it.name) }.forEach {
            val newItem = DriveItem(item._id + "/" + it.name, item.provider, true)
            val items = it.getFolderItems().await()
            // recurse
            downloadFolders(items, newItem)
        }

        list.filter { !it.isFolder && isWithinFolder(item._id, it.name) }.forEach {
            it.download(item._id)
        }
    }

    /**
     * Checks that the entry [name] resolves to a location below the local [folder]
     */
    private fun isWithinFolder(folder: String?, name: String?): Boolean {
        // A null folder or name counts as outside, so such entries are skipped rather than
        // downloaded.
        if (folder == null || name == null) return false
        return try {
            // Canonical paths resolve "..", "." and symlinks, so a name like "../x" is judged by
            // where it really lands.
            val base = File(folder).canonicalFile
            val target = File(base, name).canonicalFile
            // The trailing separator stops a sibling such as "/a/bc" from matching base "/a/b". A
            // name that resolves to the base itself has no trailing separator and is rejected.
            val prefix = if (base.path.endsWith(File.separator)) base.path else base.path + File.separator
            target.path.startsWith(prefix)
        } catch (e: IOException) {
            false
        }
    }
}
