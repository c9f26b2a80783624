package se.torrorex.karta

import android.content.Context
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.view.View
import androidx.appcompat.app.AlertDialog

/** Night mode: applies a colour filter to a whole view hierarchy, as a hardware layer. */
object Night {

    /** How night mode looks: true inverted colours, or only the red channel. */
    enum class Mode { INVERT, RED }

    /**
     * Red becomes 255 − luminance, green and blue become 0, and alpha is kept. White (255,255,255)
     * gives red ≈ 0, and black gives red 255.
     */
    private val INVERT = floatArrayOf(-0.299f, -0.587f, -0.114f, 0f, 255f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 1f, 0f)
    // Luminance goes into the red channel only; green and blue get no signal.
    private val RED = floatArrayOf(0.299f, 0.587f, 0.114f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 1f, 0f)

    /**
     * Global state read by DialogBuilder. apply() takes its own flag and never changes this one.
     */
    var on = false

    fun apply(view: View, on: Boolean, mode: Mode = Mode.INVERT) {
        if (on) {
            view.setLayerType(View.LAYER_TYPE_HARDWARE, Paint().apply {
                colorFilter = ColorMatrixColorFilter(if (mode == Mode.INVERT) INVERT else RED)
            })
        } else {
            // Dropping the layer also drops its Paint, so the filter goes away with it.
            view.setLayerType(View.LAYER_TYPE_NONE, null)
        }
    }

    /** AlertDialog.Builder that applies the night filter to its dialog's window when night mode is on. */
    class DialogBuilder(context: Context) : AlertDialog.Builder(context) {
        override fun create(): AlertDialog = super.create().apply {
            // The filter is put on the decor view so title, content and buttons are all filtered.
            // The window can be null, in which case the dialog is left unfiltered.
            if (on) window?.decorView?.let { apply(it, true) }
        }
    }
}
