/*
 * Loads a folder's items from the cache or the drive, passes them to loadFiles, shows the
 * navigation path in the toolbar, then stops the progress indicator and signals completion.
 */
package allcloud.fragments

import all.drive.R
import allcloud.App
import allcloud.db.DriveItem
import allcloud.db.ItemsCache
import android.widget.TextView
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal suspend fun FilesFragment.loadFolderContents(folder: DriveItem) {
    // Use the cached listing if there is one, otherwise fetch it from the drive
    val items = ItemsCache.get(cacheKey).await()?.toMutableList()
        ?: drive.getItems(folder._id).await().toMutableList().also { if (!coroutineContext.isActive) return }
    // If the coroutine was cancelled during a fetch, the function has already returned and skips
    // all of this.
    loadFiles(folder, items)
    withContext(Dispatchers.Main) {
        activity?.findViewById<TextView>(R.id.toolbarSearch)?.text = navStack.map { it.name }.joinToString("/")
    }
    App.smoothProgressManager.stop()
    App.onProcessed.onNext(Unit)
}
