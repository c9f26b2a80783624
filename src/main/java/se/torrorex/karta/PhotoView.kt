package se.torrorex.karta

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View

/** Pan/pinch-zoom view of a bitmap, with labelled marks anchored to image coordinates. */
class PhotoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    data class Mark(val x: Float, val y: Float, val label: String, val color: Int)

    /**
     * fit() does nothing until the view has a size, so onSizeChanged does the first fit.
     */
    var bitmap: Bitmap? = null
        set(value) { field = value; fitted = false; fit() }
    var marks: List<Mark> = emptyList()
        set(value) { field = value; invalidate() }
    var onMove: (() -> Unit)? = null

    private val image = Matrix()          // image pixels -> view pixels
    private var fitted = false
    private var fitScale = 1f
    private var lastX = 0f
    private var lastY = 0f

    /**
     * Element 0 is the x scale. It equals the zoom because only uniform scales and translations
     * are ever applied.
     */
    private val scale: Float
        get() { val v = FloatArray(9); image.getValues(v); return v[0] }

    private val density = resources.displayMetrics.density
    /** Image-pixel coordinates at the centre of the view. */
    fun center(): PointF {
        val inv = Matrix(); image.invert(inv)
        val p = floatArrayOf(width / 2f, height / 2f)
        inv.mapPoints(p)
        return PointF(p[0], p[1])
    }

    private val bitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val markPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 14 * density
        isFakeBoldText = true
    }

    private val scaler = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(d: ScaleGestureDetector): Boolean {
            val s = scale
            // Zoom is kept between half the fit scale and 8 view px per dp per image pixel (16 at
            // density 2); for an image so small that half its fit is larger, half the fit holds.
            // f is relative, so the total scale ends exactly at target.
            val target = (s * d.scaleFactor).coerceIn(fitScale * 0.5f, maxOf(fitScale * 0.5f, density * 8f))
            val f = target / s
            image.postScale(f, f, d.focusX, d.focusY)
            moved()
            return true
        }
    })

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Shifting by half the size change keeps the same image point centred. For example, a
        // width change from 1000 to 1200 shifts it 100 px.
        if (!fitted) fit() else { image.postTranslate((w - oldw) / 2f, (h - oldh) / 2f); moved() }
    }

    private fun fit() {
        val b = bitmap ?: return
        if (width == 0 || height == 0) return
        // min keeps the whole bitmap visible. A 1000×500 view with a 2000×2000 bitmap gives 0.25,
        // and the x offset is (1000−500)/2 = 250.
        fitScale = minOf(width / b.width.toFloat(), height / b.height.toFloat())
        image.setScale(fitScale, fitScale)
        image.postTranslate((width - b.width * fitScale) / 2f, (height - b.height * fitScale) / 2f)
        fitted = true
        moved()
    }

    private fun moved() {
        invalidate()
        onMove?.invoke()
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // The scale detector sees every event, and panning by the centroid still runs during a
        // pinch.
        scaler.onTouchEvent(e)
        // Average across the pointers that are still down. On ACTION_POINTER_UP the departing
        // pointer is still in the event — skip it, or the centroid jumps when a finger lifts.
        val skip = if (e.actionMasked == MotionEvent.ACTION_POINTER_UP) e.actionIndex else -1
        var sx = 0f; var sy = 0f; var n = 0
        for (i in 0 until e.pointerCount) {
            if (i == skip) continue
            sx += e.getX(i); sy += e.getY(i); n++
        }
        if (n == 0) return true
        val cx = sx / n; val cy = sy / n
        when (e.actionMasked) {
            // Re-basing when the pointer set changes stops the centroid shift from being read as a
            // pan.
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_POINTER_UP -> {
                lastX = cx; lastY = cy
            }
            MotionEvent.ACTION_MOVE -> {
                image.postTranslate(cx - lastX, cy - lastY)
                lastX = cx; lastY = cy
                moved()
            }
        }
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val b = bitmap ?: return
        canvas.drawBitmap(b, image, bitmapPaint)
        val r = 5 * density
        for (m in marks) {
            val p = floatArrayOf(m.x, m.y)
            image.mapPoints(p)
            markPaint.style = Paint.Style.FILL
            markPaint.color = Color.WHITE
            canvas.drawCircle(p[0], p[1], r + 2 * density, markPaint)
            markPaint.color = m.color
            canvas.drawCircle(p[0], p[1], r, markPaint)

            // Label to the right of the dot, white-outlined so it stays readable on the image.
            val tx = p[0] + r + 4 * density
            // Moving the baseline down by a third of the text size roughly centres the text on the
            // dot.
            val ty = p[1] + textPaint.textSize / 3
            textPaint.style = Paint.Style.STROKE
            textPaint.strokeWidth = 4 * density
            textPaint.color = Color.WHITE
            canvas.drawText(m.label, tx, ty, textPaint)
            // Fill is drawn after the stroke so the coloured text sits on top of its white
            // outline.
            textPaint.style = Paint.Style.FILL
            textPaint.color = m.color
            canvas.drawText(m.label, tx, ty, textPaint)
        }
    }
}
