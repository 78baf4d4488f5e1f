/*
 * Shows and hides a smooth progress bar, driven by direct calls or by start and stop events on the
 * default EventBus. The constructor hides the bar and registers with the bus, so unregister must
 * be called when the owner goes away. start shows the bar on the main thread and schedules stop
 * after the given number of milliseconds, 3000 by default.
 */
package com.rendatro.core

import android.view.View
import bolts.Task
import fr.castorflex.android.smoothprogressbar.SmoothProgressBar
import lib.utils.SmoothProgress.SmoothProgressStartEvent
import lib.utils.SmoothProgress.SmoothProgressStopEvent
import lib.utils.ThreadUtil
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SmoothProgressManager(val smoothProgressBar: SmoothProgressBar) {
    init {
        smoothProgressBar.visibility = View.INVISIBLE
        EventBus.getDefault().register(this)
    }

    fun start(duration: Int = 3000) {
        ThreadUtil.runOnMain {
            smoothProgressBar.visibility = View.VISIBLE
            smoothProgressBar.progressiveStart()
        }
        // Stop automatically once the duration has elapsed
        Task.delay(duration.toLong()).continueWith { smoothProgressBar.post { this.stop() } }
    }

    fun stop() {
        ThreadUtil.runOnMain {
            smoothProgressBar.progressiveStop()
            smoothProgressBar.visibility = View.INVISIBLE
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: SmoothProgressStartEvent) {
        // The bar only starts while it is hidden, so a start event during a running animation does
        // not restart it or add another timer.
        if (smoothProgressBar.visibility == View.INVISIBLE) start(event.duration)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: SmoothProgressStopEvent) {
        stop()
    }

    fun unregister() {
        EventBus.getDefault().unregister(this)
    }
}
