/*
 * A Runnable that shows the next QR bitmap on each run, wrapping to index 0 after the last one. It
 * then reposts itself on the image after rotateMs.
 */
package se.torrorex.karta

import android.graphics.Bitmap
import android.widget.ImageView
import android.widget.TextView
import kotlin.jvm.internal.Ref

class UpkQrRotator(private val shown: Ref.IntRef, private val bitmaps: List<Bitmap>, private val image: ImageView, private val rotateMs: Long, private val label: TextView, private val activity: MainActivity, private val paused: Ref.BooleanRef) : Runnable {
    override fun run() {
        MainActivity.showUpkQrFrame(shown, image, bitmaps, label, activity, paused, (shown.element + 1) % bitmaps.size)
        // Reposting keeps the rotation going until the runnable is removed from the view's queue.
        image.postDelayed(this, rotateMs)
    }
}
