package allcloud

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowLooper

/** Waits, running the main looper, until the condition holds. */
fun waitFor(seconds: Long = 20, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!condition()) {
        assertTrue("timed out", System.currentTimeMillis() < end)
        ShadowLooper.idleMainLooper()
        Thread.sleep(20)
    }
    // One more pass, so work queued by the step that met the condition has run before the caller
    // goes on.
    ShadowLooper.idleMainLooper()
}

/** The list's rows, laid out as on a 1080 x 1920 screen. */
fun RecyclerView.laidOutRows(): List<View> {
    // A RecyclerView creates rows only when measured and laid out. Only rows that fit in 1920 px
    // are returned.
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 1920)
    return (0 until childCount).map { getChildAt(it) }
}
