package lib.utils

import android.os.Handler
import android.os.Looper

object ThreadUtil {
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Runs the block at once when called on the main thread, otherwise posts it there.
     */
    fun runOnMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else handler.post(block)
    }
}
