package allcloud.fragments

import allcloud.db.ItemsCache
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.mellania.QKSMS.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class FilesFragmentRefreshListener(private val fragment: FilesFragment) : SwipeRefreshLayout.OnRefreshListener {
    override fun onRefresh() {
        fragment.scrollPosition = 0
        // Dropping the cached listing first makes the reload fetch from the drive.
        ItemsCache.remove(fragment.cacheKey)
        // Pops the current folder off the stack because loadFolder is handed it again and the
        // stack must not hold it twice.
        fragment.loadFolder(fragment.navStack.removeAt(fragment.navStack.size - 1))
        // Hide the refresh indicator after a short delay
        GlobalScope.launch(Dispatchers.Main) {
            // The spinner is cleared after a fixed one second, whether or not loading has
            // finished, unless the screen was left by then.
            delay(1000)
            fragment.view?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)?.apply { isRefreshing = false }
        }
    }
}
