/*
 * Adds UPKs at moved crosshair positions, opens the QR dialog and decodes the shown bitmaps with
 * ZXing to check their content, frame rotation, pausing and stopping. The dialog's image, bitmap
 * and label are looked up again from the latest dialog on every access. later advances the main
 * looper clock so that rotation timers posted by the activity fire.
 */
package se.torrorex.karta

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import se.torrorex.karta.TestFiles.find
import se.torrorex.karta.TestFiles.menu
import se.torrorex.karta.TestFiles.moveTo
import se.torrorex.karta.geo.LatLon
import se.torrorex.karta.geo.Polar
import se.torrorex.karta.geo.UpkQr

@RunWith(RobolectricTestRunner::class)
class UpkTest {
    private lateinit var a: MainActivity

    @Before
    fun startWithMap() {
        TestFiles.mbtiles("m.mbtiles", "baselayer", "17.5,59.0,18.5,59.6")
        a = TestFiles.start()
    }

    /** Adds [n] UPKs, each 0.001° further north-east, and opens "Show QR". */
    private fun showQr(n: Int): List<LatLon> {
        // For n = 3 the points are 59.201/18.001, 59.202/18.002 and 59.203/18.003.
        val at = (1..n).map { LatLon(59.2 + it * 0.001, 18.0 + it * 0.001) }
        for (p in at) {
            moveTo(a, p.lat, p.lon)
            a.findViewById<View>(R.id.btnAddUpk).performClick()
        }
        menu(a, R.string.upk_qr_show)
        return at
    }

    private val dialogRoot get() = ShadowDialog.getLatestDialog().window!!.decorView
    /**
     * The QR image is the only ImageView whose drawable is a BitmapDrawable.
     */
    private val image get() = find(dialogRoot, ImageView::class.java).single { it.drawable is BitmapDrawable }
    private val frame get() = (image.drawable as BitmapDrawable).bitmap
    /**
     * The label is taken to be the next child after the image in the same parent.
     */
    private val label get() = ((image.parent as ViewGroup).getChildAt(1) as TextView).text.toString()
    private fun later(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun decode(b: Bitmap): String {
        // The ARGB pixels are turned into luminance, binarised and decoded as a QR code; decoding
        // throws if no code is found.
        val px = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(b.width, b.height, px)))).text
    }

    @Test
    fun upksAtTheCrosshairComeBackFromTheirQrCode() {
        val at = showQr(3)
        assertEquals(3, TestFiles.features(a, GridLayer.UPK).size)
        assertEquals(a.getString(R.string.upk_qr_single), label)
        // With the build's prefix given, parsing must succeed, and !! fails the test otherwise.
        val part = UpkQr.parse(decode(frame), BuildConfig.QR_PREFIX)!!
        assertEquals(listOf("UPK1", "UPK2", "UPK3"), part.points.map { it.name })
        for ((p, q) in at.zip(part.points)) assertTrue(Polar.between(p, q.position).meters <= 1)
        later(10_000)
        // A single code has nothing to rotate to, so the label does not change after 10 s.
        assertEquals(a.getString(R.string.upk_qr_single), label)
    }

    @Test
    fun thirtyUpksRotateThroughTwoFramesAndWrap() {
        showQr(30)
        val first = frame
        // 30 UPKs do not fit in one code and are split into two frames.
        assertEquals("Kod 1 av 2 – tryck för paus", label)
        later(MainActivity.QR_ROTATE_MS)
        val second = frame
        assertNotSame(first, second)
        assertTrue(label.startsWith("Kod 2 av 2"))
        later(MainActivity.QR_ROTATE_MS)
        // After two periods rotation wraps around to the very same bitmap object, so frames are
        // kept rather than drawn again.
        assertSame(first, frame)
        val names = listOf(first, second).flatMap { UpkQr.parse(decode(it))!!.points }.map { it.name }
        // Together the two frames hold all 30 names, in order.
        assertEquals((1..30).map { "UPK$it" }, names)
    }

    @Test
    fun tapPausesAndResumesAndClosingStopsRotation() {
        showQr(30)
        val first = frame
        image.performClick()
        assertEquals(a.getString(R.string.upk_qr_paused), label)
        later(3 * MainActivity.QR_ROTATE_MS)
        // While paused, three rotation periods pass with no change of frame.
        assertSame(first, frame)
        image.performClick()
        assertTrue(label.startsWith("Kod 1 av 2"))
        ShadowDialog.getLatestDialog().dismiss()
        later(3 * MainActivity.QR_ROTATE_MS)
        // After dismissal the timer no longer changes the frame.
        assertSame(first, frame)
    }

    @Test
    fun noUpksGivesAToast() {
        menu(a, R.string.upk_qr_show)
        // With no UPKs the menu item only shows a toast.
        assertEquals(a.getString(R.string.upk_empty), ShadowToast.getTextOfLatestToast())
    }
}
