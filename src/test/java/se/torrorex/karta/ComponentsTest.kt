/*
 * Robolectric tests for the smaller pieces. They cover PhotoView's fit, pinch-zoom limits and
 * panning, driven by hand-built MotionEvents, and Elevation grids read from generated SQLite
 * files. They also cover qrBitmap sizing, CatalogEntryComparator ordering and Night's dialog
 * layers. Night.on is global state, so it is reset after each test.
 */
package se.torrorex.karta

import android.graphics.Bitmap
import android.view.MotionEvent
import android.view.View
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import se.torrorex.karta.geo.EastNorth
import se.torrorex.karta.geo.Sweref

@RunWith(RobolectricTestRunner::class)
class ComponentsTest {
    private val context = RuntimeEnvironment.getApplication()

    @After
    fun nightOff() { Night.on = false }

    // PhotoView: density 1 here, so zoom stays within [fit / 2, 8].
    private var time = 0L

    private fun touch(v: PhotoView, action: Int, vararg points: Pair<Float, Float>) {
        val props = Array(points.size) { i -> MotionEvent.PointerProperties().apply { id = i } }
        val coords = Array(points.size) { i -> MotionEvent.PointerCoords().apply { x = points[i].first; y = points[i].second } }
        // Each event comes 10 ms after the previous one, and pointer ids equal their indices.
        v.onTouchEvent(MotionEvent.obtain(0, time++ * 10, action, points.size, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
    }

    private fun pointer(action: Int, index: Int) = action or (index shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)

    /** A one-finger drag of [dx] px; returns how far the centre moved in image px. */
    private fun drag(v: PhotoView, dx: Float): Float {
        val before = v.center().x
        touch(v, MotionEvent.ACTION_DOWN, 500f to 500f)
        touch(v, MotionEvent.ACTION_MOVE, 500f + dx to 500f)
        touch(v, MotionEvent.ACTION_UP, 500f + dx to 500f)
        // Moving the finger right drags the image along, so the centre moves left and the result
        // is positive.
        return before - v.center().x
    }

    /**
     * Two fingers symmetric about x = 500, spreading or closing in ten even steps from fromSpan to
     * toSpan.
     */
    private fun pinch(v: PhotoView, fromSpan: Float, toSpan: Float) {
        touch(v, MotionEvent.ACTION_DOWN, 500f - fromSpan / 2 to 500f)
        touch(v, pointer(MotionEvent.ACTION_POINTER_DOWN, 1), 500f - fromSpan / 2 to 500f, 500f + fromSpan / 2 to 500f)
        for (i in 1..10) {
            val s = fromSpan + (toSpan - fromSpan) * i / 10
            touch(v, MotionEvent.ACTION_MOVE, 500f - s / 2 to 500f, 500f + s / 2 to 500f)
        }
        touch(v, pointer(MotionEvent.ACTION_POINTER_UP, 1), 500f - toSpan / 2 to 500f, 500f + toSpan / 2 to 500f)
        touch(v, MotionEvent.ACTION_UP, 500f - toSpan / 2 to 500f)
    }

    private fun photo(w: Int, h: Int, before: Boolean) = PhotoView(context).apply {
        if (before) bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        // The bitmap is set either before or after layout, so both orders of fitting are covered.
        layout(0, 0, 1000, 1000)
        if (!before) bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    }

    @Test
    fun photoFitsWholeAndCentredBeforeAndAfterLayout() {
        val wide = photo(2000, 1000, before = true)
        // A 2000 × 1000 image in a 1000 px square fits at scale 0.5, centred at (1000, 500).
        assertEquals(1000f, wide.center().x, 1e-3f)
        assertEquals(500f, wide.center().y, 1e-3f)
        // Fit scale 0.5: 100 px on screen are 200 image px.
        assertEquals(200f, drag(wide, 100f), 1e-3f)
        val tall = photo(500, 2000, before = false)
        // A 500 × 2000 image is limited by its height, also at 0.5, so the centre x is 250.
        assertEquals(250f, tall.center().x, 1e-3f)
        assertEquals(200f, drag(tall, 100f), 1e-3f)
    }

    @Test
    fun pinchZoomStaysWithinItsBounds() {
        val v = photo(2000, 1000, before = true)
        repeat(3) { pinch(v, 200f, 900f) }
        // 80 px moving 10 image px means the zoom stopped at the cap of 8.
        assertEquals(10f, drag(v, 80f), 1e-2f)
        // Spans under ~170 px end the gesture, so shrinking takes more pinches.
        repeat(4) { pinch(v, 900f, 200f) }
        // 100 px moving 400 image px means scale 0.25, the floor of fit / 2.
        assertEquals(400f, drag(v, 100f), 1e-2f)
        // A 10 px image fits at 100, over the cap of 8: the floor, fit / 2, wins.
        val tiny = photo(10, 10, before = true)
        pinch(tiny, 200f, 900f)
        // 100 px moving 2 image px is scale 50, that is 100 / 2.
        assertEquals(2f, drag(tiny, 100f), 1e-2f)
    }

    @Test
    fun dragPansWithoutJumpWhenAFingerLifts() {
        val v = photo(2000, 1000, before = true)
        var moves = 0
        v.onMove = { moves++ }
        touch(v, MotionEvent.ACTION_DOWN, 400f to 500f)
        touch(v, pointer(MotionEvent.ACTION_POINTER_DOWN, 1), 400f to 500f, 600f to 500f)
        touch(v, pointer(MotionEvent.ACTION_POINTER_UP, 1), 400f to 500f, 600f to 500f)
        // Lifting the second finger must leave the image where it was.
        assertEquals(1000f, v.center().x, 1e-3f)
        touch(v, MotionEvent.ACTION_MOVE, 450f to 500f)
        // The remaining finger moves 50 px, which is 100 image px at scale 0.5, and onMove fires
        // once.
        assertEquals(900f, v.center().x, 1e-3f)
        assertEquals(1, moves)
    }

    private fun at(e: Double, n: Double) = Sweref.inverse(EastNorth(e, n))
    /**
     * A 2 × 2 grid with origin 500 000 E, 7 000 000 N and 100 m cells; blobFloats can store fewer
     * values than the grid needs.
     */
    private fun grid(name: String, vararg v: Float, blobFloats: Int = v.size): File =
        TestFiles.elevation(name, 500_000.0, 7_000_000.0, 100.0, 2, v, blobFloats = blobFloats)

    @Test
    fun elevationMarginNodataBadFilesAndOverlap() {
        val gf = grid("g.sqlite", 10f, 20f, 30f, 40f)
        val g = Elevation.load(listOf(gf))
        // Nodes at cell centres; half a cell beyond the outer nodes takes the edge value.
        assertEquals(10.0, g.at(at(500_010.0, 6_999_990.0))!!, 1e-3)
        // 10 m west of the origin lies outside the grid.
        assertNull(g.at(at(499_990.0, 6_999_900.0)))
        // 210 m south lies past the two 100 m rows.
        assertNull(g.at(at(500_100.0, 6_999_790.0)))
        val holed = grid("h.sqlite", 10f, -9999f, 30f, 40f)
        // A −9999 node makes the points that depend on it unknown.
        assertNull(Elevation.load(listOf(holed)).at(at(500_060.0, 6_999_940.0)))
        val short = grid("s.sqlite", 1f, 2f, 3f, 4f, blobFloats = 3)
        val other = File(TestFiles.filesDir, "o.sqlite").also {
            android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(it, null).use { db -> db.execSQL("CREATE TABLE x (y)") }
        }
        // A short blob, a database without the expected table and a missing file are all skipped,
        // leaving an empty result.
        assertTrue(Elevation.load(listOf(short, other, File("missing.sqlite"))).isEmpty)
        val flat = grid("f.sqlite", 7f, 7f, 7f, 7f)
        val mid = at(500_100.0, 6_999_900.0)
        // The grid centre interpolates 10, 20, 30 and 40 to 25; where files overlap, the first in
        // the list wins, and a hole falls through to the next file.
        assertEquals(25.0, Elevation.load(listOf(gf, flat)).at(mid)!!, 1e-3)
        assertEquals(7.0, Elevation.load(listOf(flat, gf)).at(mid)!!, 1e-3)
        assertEquals(7.0, Elevation.load(listOf(holed, flat)).at(mid)!!, 1e-3)
    }

    @Test
    fun qrBitmapGrowsToItsModules() {
        // Version 1: 21 modules and a margin of 2 on each side.
        assertEquals(25, qrBitmap("UPK", 1).width)
        // A larger request is met exactly, here 100 px.
        assertEquals(100, qrBitmap("UPK", 100).height)
    }

    @Test
    fun catalogPutsSwedenOverviewFirst() {
        // sverige-oversikt moves to the front; the others keep their order.
        val ids = listOf("a", "sverige-oversikt", "b").map(::CatalogEntry).sortedWith(CatalogEntryComparator()).map { it.id }
        assertEquals(listOf("sverige-oversikt", "a", "b"), ids)
    }

    @Test
    fun nightDialogsFilteredOnlyInNightMode() {
        fun layer() = Night.DialogBuilder(context).setTitle(R.string.news_title).create().window!!.decorView.layerType
        assertEquals(View.LAYER_TYPE_NONE, layer())
        Night.on = true
        // In night mode new dialogs get a hardware layer; apply does the same for a single view
        // and removes it when turned off.
        assertEquals(View.LAYER_TYPE_HARDWARE, layer())
        val v = View(context)
        Night.apply(v, true, Night.Mode.RED)
        assertEquals(View.LAYER_TYPE_HARDWARE, v.layerType)
        Night.apply(v, false)
        assertEquals(View.LAYER_TYPE_NONE, v.layerType)
    }
}
