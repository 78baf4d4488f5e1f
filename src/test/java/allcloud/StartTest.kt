/*
 * Boots the whole app under Robolectric and checks how it starts: the application class, a toolbar
 * driven by the drawer, and the files screen shown first. It then puts the same activity through a
 * rotation and a full recreate, comparing the fragment in R.id.fragment before and after. Last, it
 * checks that a Timber log line reaches the file kept by the application's fileLoggingTree.
 */
package allcloud

import all.drive.R
import allcloud.fragments.FilesFragment
import android.content.res.Configuration
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import com.mellania.QKSMS.feature.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun appStartsOnTheVirtualDrive() {
        assertTrue(RuntimeEnvironment.getApplication() is App)
        // setup() runs create, start and resume. Idling the main looper afterwards lets work
        // posted during start-up finish before anything is read.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        ShadowLooper.idleMainLooper()

        assertEquals("All Drive", activity.supportActionBar!!.title)
        // The toolbar's navigation button is the drawer's toggle; the drawer holds the entries.
        assertTrue(activity.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).navigationIcon is androidx.appcompat.graphics.drawable.DrawerArrowDrawable)
        assertTrue(activity.findViewById<android.view.View>(R.id.nav_transfers).parent.parent is DrawerLayout)
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment)
        assertTrue(fragment is FilesFragment)

        // A rotation keeps the screen; a window rebuilt from its saved state starts on the virtual drive again.
        controller.configurationChange(Configuration(activity.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        // The check is assertSame, not a type check: the very same fragment instance means the
        // rotation did not rebuild the screen.
        assertSame(fragment, controller.get().supportFragmentManager.findFragmentById(R.id.fragment))
        controller.recreate()
        ShadowLooper.idleMainLooper()
        assertTrue(controller.get().supportFragmentManager.findFragmentById(R.id.fragment) is FilesFragment)
        // The activity is torn down before the log check, which needs only the application.
        controller.pause().stop().destroy()

        // The log goes to a file in the app's storage as well.
        timber.log.Timber.i("started")
        val log = (RuntimeEnvironment.getApplication() as App).fileLoggingTree.file
        // Polls up to 100 times at 20 ms, about two seconds in all, because the line may land in
        // the file after the call returns.
        repeat(100) { if (!log.exists() || !log.readText().contains("started")) Thread.sleep(20) }
        // The file's text is the failure message, so a miss shows what was actually written.
        assertTrue(log.readText(), log.readText().contains("started"))
    }
}
