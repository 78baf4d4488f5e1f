package allcloud

import all.drive.R
import allcloud.fragments.FilesFragment
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import com.mellania.QKSMS.feature.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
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
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        ShadowLooper.idleMainLooper()

        assertEquals("All Drive", activity.supportActionBar!!.title)
        assertNotNull(activity.findViewById<DrawerLayout>(R.id.drawerLayout))
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment)
        assertTrue(fragment is FilesFragment)
        controller.pause().stop().destroy()
    }
}
