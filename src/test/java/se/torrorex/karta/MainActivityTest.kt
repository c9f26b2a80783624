/*
 * Starts MainActivity on map and elevation files written by TestFiles and checks what the user
 * sees: grid features in the GridLayer sources, the info readout, the order of raster sources, the
 * camera target, the dim mask, night mode and the news dialog. Each test writes its own files
 * before start(), which builds the activity and drains the main looper. The @After turns Night.on
 * off, since it is a shared flag that would otherwise carry into later tests.
 */
package se.torrorex.karta

import android.view.View
import android.widget.TextView
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.style.sources.RasterSource
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Polygon
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import se.torrorex.karta.TestFiles.features
import se.torrorex.karta.TestFiles.map
import se.torrorex.karta.TestFiles.mbtiles
import se.torrorex.karta.TestFiles.start
import se.torrorex.karta.geo.EastNorth
import se.torrorex.karta.geo.LatLon
import se.torrorex.karta.geo.Mgrs
import se.torrorex.karta.geo.Nyheter
import se.torrorex.karta.geo.Sweref
import se.torrorex.karta.geo.SwerefView

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @After
    fun nightOff() { Night.on = false }

    private fun info(a: MainActivity) = a.findViewById<TextView>(R.id.infoText).text.toString()
    /**
     * Collects the "kind" property of every grid line feature into a set, so tests can ask which
     * kinds exist, such as "km" or "zone".
     */
    private fun kinds(a: MainActivity) = features(a, GridLayer.LINES).map { it.getStringProperty("kind") }.toSet()

    @Test
    fun startShowsGridAndMgrsReadoutOfMapCentre() {
        mbtiles("stockholm.mbtiles", "baselayer", "17.5,59.0,18.5,59.6")
        val a = start()
        // The view spans the 18° E boundary between zones 33 and 34.
        assertTrue(kinds(a).containsAll(listOf("km", "zone")))
        // Centre 59.3 N 18.0 E: zone 34, band V, 100 km square CL (E 329182, N 6577305).
        assertEquals("34VCL29187730", info(a))
        // Exactly one marker feature is drawn, at the centre.
        assertEquals(1, features(a, GridLayer.MARKER).size)
    }

    @Test
    fun overviewMapsFirstInAgeOrderAndDetailMapsDimmedAround() {
        // Modification times are chosen so that sorting shows up: older baselayer 2,000,000, newer
        // baselayer 3,000,000, overlay 1,000,000.
        val newer = mbtiles("a.mbtiles", "baselayer", "14,58,16,60").apply { setLastModified(3_000_000) }
        val detail = mbtiles("b.mbtiles", "overlay", "14.5,58.5,15,59").apply { setLastModified(1_000_000) }
        val older = mbtiles("c.mbtiles", "baselayer", "15,59,17,61").apply { setLastModified(2_000_000) }
        // A file that is not a database must be skipped: it appears in no source and stops
        // nothing.
        File(TestFiles.filesDir, "maps/broken.mbtiles").writeText("no database")
        val a = start()
        val style = map(a).style!!
        // Expected order: baselayers from oldest to newest, then the overlay last, even though the
        // overlay is the oldest file of all.
        assertEquals(listOf(older, newer, detail).map { "mbtiles://" + it.path },
            style.sources.filterIsInstance<RasterSource>().map { it.uri })
        // The camera goes to the centre of the first map's bounds.
        assertEquals(60.0, map(a).cameraPosition.target.latitude, 1e-9)
        assertEquals(16.0, map(a).cameraPosition.target.longitude, 1e-9)
        // Ring 0 is the outer ring of the dim polygon, and ring 1 is the hole cut out at the
        // overlay's bounds 14.5,58.5,15,59.
        val hole = (features(a, GridLayer.DIM).single().geometry() as Polygon).coordinates()[1]
        assertEquals(setOf(14.5 to 58.5, 14.5 to 59.0, 15.0 to 59.0, 15.0 to 58.5), hole.map { it.longitude() to it.latitude() }.toSet())
    }

    @Test
    fun noMapSaysSo() {
        // Written with no metadata and then overwritten with plain text, so no usable map exists
        // and no style gets loaded.
        mbtiles("broken.mbtiles", null, null).writeText("no database")
        val a = start()
        assertEquals(a.getString(R.string.no_map), info(a))
        assertFalse(map(a).style != null)
    }

    @Test
    fun swerefMapGetsSwerefGridWithoutZoneLines() {
        // The 600–700 km east by 6500–6600 km north SWEREF square is turned into view lon/lat for
        // the bounds, and the crs tag marks the file as EPSG:3006.
        val sw = SwerefView.planeToView(EastNorth(600_000.0, 6_500_000.0))
        val ne = SwerefView.planeToView(EastNorth(700_000.0, 6_600_000.0))
        mbtiles("sweref.mbtiles", "baselayer", "${sw.lon},${sw.lat},${ne.lon},${ne.lat}", "EPSG:3006")
        val a = start()
        assertFalse("zone" in kinds(a))
        // Lines of the view are straight SWEREF lines at whole km.
        val line = features(a, GridLayer.LINES).first { it.getStringProperty("kind") == "km" }.geometry() as LineString
        val (p, q) = listOf(line.coordinates().first(), line.coordinates().last())
            .map { SwerefView.viewToPlane(LatLon(it.latitude(), it.longitude())) }
        // Along a grid line one plane coordinate stays fixed: east for a north–south line, north
        // for an east–west one. That value must be a whole multiple of 1000 m.
        val fixed = if (Math.abs(p.east - q.east) < 0.01) p.east else p.north.also { assertEquals(it, q.north, 0.01) }
        assertEquals(0.0, Math.IEEEremainder(fixed, 1000.0), 0.01)
        // The readout is the bounds' centre taken back through the SWEREF view, in MGRS.
        val centre = SwerefView.fromView(LatLon((sw.lat + ne.lat) / 2, (sw.lon + ne.lon) / 2))
        assertEquals(Mgrs.encode(centre.lat, centre.lon), info(a))
    }

    @Test
    fun heightFromElevationFilesWhenTheyCoverTheCentre() {
        mbtiles("m.mbtiles", "baselayer", "17.5,59.0,18.5,59.6")
        val c = Sweref.forward(LatLon(59.3, 18.0))
        File(TestFiles.filesDir, "elevation").mkdirs()
        // An unreadable elevation file next to the good one must not stop the height lookup.
        File(TestFiles.filesDir, "elevation/a-broken.sqlite").writeText("no database")
        // Nodes 1000 m apart from the centre: it lies 0.2 cells east, 0.1 south of node (0,0):
        // 115 + 0.2 × 10 + 0.1 × 20 = 119.
        TestFiles.elevation("b.sqlite", c.east - 700, c.north + 600, 1000.0, 2, floatArrayOf(115f, 125f, 135f, 145f))
        // The height follows the MGRS text after two spaces, rounded to whole metres.
        assertEquals("34VCL29187730  119 m ö.h.", info(start()))
    }

    @Test
    fun nightButtonTogglesTheFilter() {
        mbtiles("m.mbtiles", "baselayer", "17.5,59.0,18.5,59.6")
        val a = start()
        val button = a.findViewById<View>(R.id.btnNight)
        button.performClick()
        assertTrue(Night.on)
        // Night mode puts the decor view on a hardware layer, and turning it off goes back to
        // LAYER_TYPE_NONE.
        assertEquals(View.LAYER_TYPE_HARDWARE, a.window.decorView.layerType)
        button.performClick()
        assertFalse(Night.on)
        assertEquals(View.LAYER_TYPE_NONE, a.window.decorView.layerType)
    }

    @Test
    fun newsShownOnceForTheVersion() {
        start()
        val news = ShadowAlertDialog.getLatestAlertDialog()
        val message = org.robolectric.Shadows.shadowOf(news).message.toString()
        // The newest version heads the message, followed by its bullet items, and older versions'
        // notes follow below it.
        assertTrue(message, message.startsWith("0.48.0\n• ") && "0.47.0" in message)
        start()
        // On the second start no new dialog is shown, so the latest dialog is still the one from
        // the first start.
        assertSame(news, ShadowDialog.getLatestDialog())
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS, 0)
        // The version code is stored as seen, which is what keeps the news from showing again.
        assertEquals(BuildConfig.VERSION_CODE, prefs.getInt(MainActivity.NEWS_SEEN, 0))
    }

    @Test
    fun newsHtmlShowsMarkupLiterally() {
        val v = Nyheter.Version(2, "<b>2</b>", listOf("a & b", "<i>c</i>"))
        // Tags and ampersands come out as literal text rather than as markup.
        assertEquals("<b>2</b>\n• a & b\n• <i>c</i>\n", NewsText.html(listOf(v), true).toString())
        assertEquals("Nu?\n\n• x<y\n", NewsText.html("Nu?", listOf("x<y")).toString())
    }
}
