/*
 * Stand-in for the analytics service: the service is not rebuilt and nothing leaves the device; tracked events
 * are only written to the log.
 */
package com.mellania.QKSMS.manager

import javax.inject.Inject
import javax.inject.Singleton
import timber.log.Timber

@Singleton
class AnalyticsManager @Inject constructor() {
    fun track(event: String) {
        // With %s, a '%' in the event text is printed as it stands.
        Timber.i("track: %s", event)
    }
}
