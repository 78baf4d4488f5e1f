package lib.utils

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

object ThreadUtil {
    /**
     * lazy: the Handler is created on first use, from any thread, always bound to the main looper.
     */
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Runs the block at once when called on the main thread, otherwise posts it there.
     */
    fun runOnMain(block: () -> Unit) {
        // On the main thread the block runs before this returns; elsewhere it runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else handler.post(block)
    }

    /**
     * One thread that runs its tasks in order and ends after 30 idle seconds.
     */
    fun singleThreadExecutor(): ExecutorService = ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, LinkedBlockingQueue()).apply { allowCoreThreadTimeOut(true) }
}
