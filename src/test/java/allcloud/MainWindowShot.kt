package allcloud

import allcloud.standin.CloudStandIn
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import com.mellania.QKSMS.feature.main.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * The README's start: boots App and MainActivity through the manifest and draws the main window into the PNG
 * named by -Dshot (main-window.png by default).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainWindowShot {
    @Test
    fun start() {
        // The same setting as the tests: the code's cloud URLs reach the stand-in on this machine.
        val cloud = CloudStandIn().install()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        // Runs posted work, such as the first screen's layout, before the window is drawn.
        ShadowLooper.idleMainLooper()
        val window: View = activity.window.decorView
        // A window that has not been laid out has width or height 0, and createBitmap throws on 0.
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        val file = File(System.getProperty("shot") ?: "main-window.png").absoluteFile
        // PNG is lossless: the quality value 100 does not change the output.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("main window written to $file")
        // Torn down in the same order as the tests: the window first, then the cloud.
        controller.pause().stop().destroy()
        cloud.shutdown()
    }
}
