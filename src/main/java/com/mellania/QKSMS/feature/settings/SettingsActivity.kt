package com.mellania.QKSMS.feature.settings

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * The app has no settings of its own yet: a plain screen.
 */
class SettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // No content view is set: the window shows only its title.
        title = "Settings"
    }
}
