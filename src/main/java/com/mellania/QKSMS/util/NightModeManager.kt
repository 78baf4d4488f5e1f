package com.mellania.QKSMS.util

import androidx.appcompat.app.AppCompatDelegate
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The app has one light theme, so the night mode is kept off.
 */
@Singleton
class NightModeManager @Inject constructor() {
    fun updateCurrentTheme() {
        // Applies to every AppCompat activity in the process; running ones are recreated if the
        // mode changes.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
    }
}
