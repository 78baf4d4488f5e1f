package allcloud

import allcloud.db.Account
import allcloud.main.AccountManager
import allcloud.standin.CloudStandIn
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import com.mellania.QKSMS.feature.main.MainActivity
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

/**
 * The app's main window against the cloud stand-in, with a browser on the device for AppAuth to start.
 */
abstract class CloudTestBase {
    lateinit var cloud: CloudStandIn
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()

    @Before
    fun startCloudAndApp() {
        // Installed before the window starts, so its first requests already reach CloudStandIn.
        cloud = CloudStandIn().install()
        // AppAuth needs an installed app that opens http and https links before it will start a
        // sign-in.
        installBrowser()
        // setup runs create, start and resume. idle then runs the work they posted to the main
        // looper.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
    }

    @After
    fun stopCloudAndApp() {
        // The window goes first, so its onDestroy runs while the cloud is still up.
        controller.pause().stop().destroy()
        cloud.shutdown()
        // Signed-in drives are cached for the whole process; the next test signs in anew.
        AccountManager::class.java.getDeclaredField("accounts").apply { isAccessible = true }.let { (it.get(AccountManager) as MutableMap<*, *>).clear() }
    }

    private fun installBrowser() {
        val app = ApplicationInfo().apply { packageName = BROWSER; name = BROWSER }
        val packageInfo = PackageInfo().apply {
            // AppAuth describes a browser by its signatures, so the package needs at least one.
            packageName = BROWSER; applicationInfo = app; signatures = arrayOf(Signature("0102"))
        }
        val packages = shadowOf(org.robolectric.RuntimeEnvironment.getApplication().packageManager)
        packages.installPackage(packageInfo)
        packages.addActivityIfNotPresent(ComponentName(BROWSER, "$BROWSER.Main"))
        packages.addIntentFilterForActivity(ComponentName(BROWSER, "$BROWSER.Main"), IntentFilter(Intent.ACTION_VIEW).apply {
            // Both categories are needed for an http VIEW intent to resolve to this activity.
            addCategory(Intent.CATEGORY_BROWSABLE); addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("http"); addDataScheme("https")
        })
    }

    fun idle() = ShadowLooper.idleMainLooper()

    /** The request AppAuth handed to its management activity, as the browser would receive it. */
    fun startedAuthorizationRequest(): AuthorizationRequest {
        var started: Intent? = null
        // nextStartedActivity removes each intent it returns, so intents without authRequest are
        // passed over.
        waitFor { shadowOf(activity).nextStartedActivity?.also { started = it }?.hasExtra("authRequest") == true }
        return AuthorizationRequest.jsonDeserialize(started!!.getStringExtra("authRequest")!!)
    }

    /** Delivers the sign-in redirect to MainActivity the way AppAuth does. */
    fun redirect(intent: Intent) {
        controller.newIntent(intent)
        idle()
    }

    /** Signs in through AccountManager.add, the redirect and the token exchange at the stand-in. */
    fun signIn(provider: String): Account {
        val added = AccountManager.add(activity, provider)
        val request = startedAuthorizationRequest()
        // The state is copied from the request so AppAuth accepts this response as the answer to
        // it.
        redirect(AuthorizationResponse.Builder(request).setAuthorizationCode("code").setState(request.state).build().toIntent())
        waitFor { added.isCompleted }
        val user = if (provider == "Google Drive") cloud.googleUser else cloud.oneDriveUser
        // Accounts are keyed by provider and user; the !! fails the test if sign-in registered
        // none.
        return AccountManager.getAccount(provider, user)!!
    }

    companion object {
        /**
         * Only needs to be a package name no other installed app uses.
         */
        const val BROWSER = "org.example.browser"
    }
}
