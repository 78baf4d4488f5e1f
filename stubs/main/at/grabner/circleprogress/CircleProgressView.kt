/*
 * Stand-in for the CircleProgressView library (not served by a registry): a ring filled to the value
 * (0 to 100) with the text in its middle; only the members the app calls.
 */
package at.grabner.circleprogress

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * XML attributes are ignored here; the library reads its colors and widths from them.
 */
class CircleProgressView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    var value = 0f
        private set
    var text = ""
        private set

    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = Color.rgb(21, 101, 192) }
    private val track = Paint(ring).apply { color = Color.rgb(224, 224, 224) }
    private val label = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textAlign = Paint.Align.CENTER }
    private val bounds = RectF()

    fun setValue(value: Float) {
        this.value = value.coerceIn(0f, 100f)
        invalidate()
    }

    fun setText(text: String) {
        this.text = text
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val stroke = width / 10f
        ring.strokeWidth = stroke
        track.strokeWidth = stroke
        label.textSize = width / 6f
        bounds.set(stroke, stroke, width - stroke, height - stroke)
        canvas.drawArc(bounds, 0f, 360f, false, track)
        canvas.drawArc(bounds, -90f, value * 3.6f, false, ring)
        canvas.drawText(text, width / 2f, height / 2f + label.textSize / 3, label)
    }
}
