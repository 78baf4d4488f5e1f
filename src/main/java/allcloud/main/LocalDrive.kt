/*
 * Presents the device's own file system as a drive, and each item's id is its absolute path. Only
 * listing runs on the IO dispatcher; play URIs, transfer endpoints, creation and deletion run at
 * once and return already completed Deferreds. Transfer sources and targets are built straight
 * from those ids, so the path that getItems stores as the id is the one later calls open.
 */
package allcloud.main

import allcloud.Bootstrap
import allcloud.db.DriveItem
import android.os.Environment
import android.webkit.MimeTypeMap
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import lib.transfer.FileTransferSource
import lib.transfer.FileTransferTarget
import lib.transfer.TransferSource
import lib.transfer.TransferTarget
import lib.utils.Utils

class LocalDrive: IDrive {
    /**
     * The id is already a file path, so it doubles as the play URI.
     */
    override suspend fun getPlayUri(id: String): Deferred<String> = CompletableDeferred(id)

    override suspend fun createTransferSource(item: DriveItem) : Deferred<TransferSource> {
        val uri = getPlayUri(item._id).await()
        return CompletableDeferred(FileTransferSource(uri).apply { name = item.name; provider = item.provider })
    }

    override suspend fun createTransferTarget(item: DriveItem) : Deferred<TransferTarget> {
        return CompletableDeferred(FileTransferTarget(item._id).apply { provider = item.provider })
    }

    override fun getItems(id: String?): Deferred<List<DriveItem>> {
        return GlobalScope.async(Dispatchers.IO) {
            // A null or blank id lists the external storage root.
            val dir = if (id.isNullOrBlank()) {
                Environment.getExternalStorageDirectory()
            } else File(id)
            // A folder that is gone or cannot be read lists as empty.
            dir.listFiles().orEmpty().map {
                // The absolute path serves as both id and path, which ties each listed item to the
                // later file calls.
                val item = DriveItem(it.absolutePath, "Local Drive", it.isDirectory)
                item.name = it.name ?: "/"
                item.thumbnail = "file://" + it.absolutePath
                item.getThumbnail = { "file://" + it.absolutePath}
                item.size = it.length()
                item.path = it.absolutePath
                item.mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(it.extension)
                item
            }.sortedByDescending { it.isFolder }
        }
    }

    override fun create(item: DriveItem): Deferred<Boolean> {
        val file = File(item._id)
        // Non-folder items create nothing, and true is returned even when mkdir fails.
        if (item.isFolder) {
            if (!file.exists()) file.mkdir()
        }
        return CompletableDeferred(true)
    }

    override fun delete(id: String): Deferred<Boolean> {
        try {
            // The result is false when any part of the tree could not be removed; an exception
            // shows a toast and yields false.
            return CompletableDeferred(File(id).deleteRecursively())
        } catch (e: Exception) {
            Utils.toast(Bootstrap.context, e.message)
        }
        return CompletableDeferred(false)
    }

    override fun getStorageSpaces(): Deferred<Pair<Long, Long>> {
        TODO("not implemented")
    }

}
