/*
 * Opens an item by passing its URI and MIME type to Utils.openWith.
 */
package allcloud.fragments

import allcloud.App
import allcloud.db.DriveItem
import kotlinx.coroutines.runBlocking
import lib.utils.Utils

/**
 * runBlocking holds the calling thread until the URI is ready.
 */
fun FilesFragment.MyRecyclerViewAdapter.openDriveItem(item: DriveItem) = runBlocking {
    val context = fragment.context
    val path = item.getUri().await()
        Utils.openWith(context, path, item.mimeType)
        App.smoothProgressManagerBottom.stop()

    return@runBlocking
}
