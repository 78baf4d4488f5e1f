/*
 * Stand-in for the crash-reporting service's Timber tree. The service is not rebuilt: nothing is sent anywhere,
 * the tree only keeps the last errors in memory.
 */
package com.mellania.QKSMS.common.util

import android.util.Log
import timber.log.Timber

class BugsnagTree : Timber.Tree() {

    val errors = mutableListOf<String>()

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        // Only ERROR and ASSERT are kept. Timber logs from any thread, so readers should lock
        // errors as well.
        if (priority >= Log.ERROR) synchronized(errors) { errors.add(message) }
    }
}
