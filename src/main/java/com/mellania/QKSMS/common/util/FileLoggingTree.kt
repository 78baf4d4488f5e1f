/*
 * Each Timber call becomes one line holding a timestamp, a priority letter, the tag and the
 * message. The line is handed to a single-thread executor, which appends it to the file.
 */
package com.mellania.QKSMS.common.util

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import javax.inject.Inject
import javax.inject.Singleton
import timber.log.Timber

/**
 * Appends every log line to log.txt in the app's files folder, on a thread of its own.
 */
@Singleton
class FileLoggingTree @Inject constructor(context: Context) : Timber.Tree() {

    val file = File(context.filesDir, "log.txt")
    private val executor = Executors.newSingleThreadExecutor()
    private val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        // Priorities map onto the letters from Log.VERBOSE (2) upward. For example, Log.WARN (5)
        // gives index 3, which is 'W', and any value outside 2..7 gives '?'.
        val line = "${format.format(Date())} ${"VDIWEA".getOrElse(priority - Log.VERBOSE) { '?' }}/${tag ?: ""}: $message\n"
        // A single worker thread keeps the lines in call order and keeps file writes off the
        // caller's thread.
        executor.execute { file.appendText(line) }
    }
}
