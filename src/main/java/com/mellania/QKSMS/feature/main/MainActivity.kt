package com.mellania.QKSMS.feature.main

import all.drive.R
import allcloud.App
import allcloud.events.OnBackPressed
import allcloud.main.AccountManager
import allcloud.main.FileActionsManager
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import com.mellania.QKSMS.common.Navigator
import com.mellania.QKSMS.manager.PermissionManager
import com.rendatro.core.SmoothProgressManager
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationResponse
import org.greenrobot.eventbus.EventBus

/**
 * The window every screen is shown in: toolbar, drawer, the fragment container and the selection bar.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Set in onCreate; onDestroy reads it.
     */
    lateinit var navigator: Navigator

    override fun onCreate(savedInstanceState: Bundle?) {
        // The screens and dialogs are built with their drive, folder or transfer, which the system
        // cannot rebuild, so a window restored after its process ended starts anew (a rotation
        // keeps the window: the manifest lets it handle that change).
        super.onCreate(null)
        setContentView(R.layout.activity_main)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val drawerLayout = findViewById<DrawerLayout>(R.id.drawerLayout)
        // app_name serves as both the drawer's open and its close description.
        val toggle = ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.app_name, R.string.app_name)
        drawerLayout.addDrawerListener(toggle)
        // Matches the toolbar icon to the drawer's present state.
        toggle.syncState()

        // These live on App, so each new window replaces the last one's; onDestroy unregisters
        // them.
        App.smoothProgressManager = SmoothProgressManager(findViewById(R.id.progress_top))
        App.smoothProgressManagerBottom = SmoothProgressManager(findViewById(R.id.progress_bottom))

        val app = application as App
        navigator = Navigator(this, app.analyticsManager, PermissionManager())
        navigator.setActivity(this)
        FileActionsManager.setActivity(this)

        // The virtual drive is the first screen.
        Navigator.showVirtualDrive()
        handleAuthResponse(intent)
    }

    /**
     * With the window already running, the sign-in redirect arrives here rather than in onCreate.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleAuthResponse(intent)
    }

    /**
     * A sign-in comes back to this activity with AppAuth's response (or error) in its intent.
     */
    private fun handleAuthResponse(intent: Intent?) {
        // Only intents carrying a response or an error go on; ordinary launches are ignored.
        if (intent != null && (AuthorizationResponse.fromIntent(intent) != null || AuthorizationException.fromIntent(intent) != null)) {
            AccountManager.handleAuthIntent(intent)
        }
    }

    override fun onBackPressed() {
        // The event is posted before navigating back. The default handling runs only when
        // Navigator has no screen to return to.
        EventBus.getDefault().post(OnBackPressed())
        if (!Navigator.goBack()) super.onBackPressed()
    }

    override fun onDestroy() {
        // Released before super.onDestroy, while the window's views still exist.
        navigator.onDestroy()
        FileActionsManager.release()
        App.smoothProgressManager.unregister()
        App.smoothProgressManagerBottom.unregister()
        super.onDestroy()
    }
}
