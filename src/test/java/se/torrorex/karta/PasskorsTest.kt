/*
 * Types SWEREF crossing text into the map menu's crossing dialog and checks the CROSS and UPK
 * features that are drawn. type opens the input dialog, fills its only EditText and presses OK,
 * and a confirm dialog then opens; click presses one of that dialog's buttons and drains the
 * looper. points maps features back through Sweref.forward so that positions can be compared in
 * metres, to within 1 m.
 */
package se.torrorex.karta

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.geojson.Point
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import se.torrorex.karta.TestFiles.features
import se.torrorex.karta.TestFiles.find
import se.torrorex.karta.TestFiles.idle
import se.torrorex.karta.TestFiles.map
import se.torrorex.karta.TestFiles.menu
import se.torrorex.karta.geo.EastNorth
import se.torrorex.karta.geo.LatLon
import se.torrorex.karta.geo.Sweref

@RunWith(RobolectricTestRunner::class)
class PasskorsTest {
    private lateinit var a: MainActivity
    /**
     * Always the newest dialog, so after type returns it is the confirm dialog rather than the
     * input one.
     */
    private val dialog get() = ShadowDialog.getLatestDialog() as AlertDialog

    @Before
    fun startWithMap() {
        // The crosshair starts at 59.3 N 18.0 E: SWEREF N 6577305 E 670818.
        TestFiles.mbtiles("m.mbtiles", "baselayer", "17.5,59.0,18.5,59.6")
        a = TestFiles.start()
    }

    private fun type(text: String) {
        menu(a, R.string.oleat_cross_title)
        // single() fails unless the input dialog holds exactly one EditText.
        find(dialog.window!!.decorView, EditText::class.java).single().setText(text)
        click(DialogInterface.BUTTON_POSITIVE)
    }

    private fun click(which: Int) {
        dialog.getButton(which).performClick()
        idle()
    }

    /** The features' positions back in SWEREF, and their label image ids. */
    private fun points(source: String) = features(a, source).map {
        val p = it.geometry() as Point
        Sweref.forward(LatLon(p.latitude(), p.longitude())) to it.getStringProperty("icon")
    }

    private fun assertAt(e: Double, n: Double, label: String, actual: Pair<EastNorth, String>) {
        assertEquals(e, actual.first.east, 1.0)
        assertEquals(n, actual.first.north, 1.0)
        // The icon id must end with a dash followed by the crossing label, for example
        // "-6616/718".
        assertTrue(actual.second, actual.second.endsWith("-$label"))
    }

    @Test
    fun twoCrossingsDrawnAndABadTextRefused() {
        type("16/18")
        // "16/18" near the crosshair resolves to the nearest 16 km north line and 18 km east line,
        // 6616/718.
        assertEquals("Passkors vid 6616/718 (SWEREF 99 TM, km)", shadowOf(dialog).message.toString())
        click(DialogInterface.BUTTON_POSITIVE)
        // Far outside the view, so the camera went to it; "15/17" is then read near it.
        val target = map(a).cameraPosition.target
        assertEquals(Sweref.inverse(EastNorth(718_000.0, 6_616_000.0)).lat, target.latitude, 1e-9)
        type("15/17")
        click(DialogInterface.BUTTON_POSITIVE)
        // The number of dialogs shown so far is counted first, so the bad input can be shown to
        // open only its own input dialog.
        val shown = ShadowDialog.getShownDialogs().size
        type("16/18/20")
        assertEquals(a.getString(R.string.oleat_cross_bad), ShadowToast.getTextOfLatestToast())
        // Only the input dialog was shown; no confirm dialog followed.
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size)
        val crosses = points(GridLayer.CROSS)
        assertEquals(2, crosses.size)
        // Crossings are kept in the order they were added.
        assertAt(718_000.0, 6_616_000.0, "6616/718", crosses[0])
        assertAt(717_000.0, 6_615_000.0, "6615/717", crosses[1])
    }

    @Test
    fun sameCrossingReplacesNeutralAddsUpkNegativeDoesNothing() {
        type("16/18")
        click(DialogInterface.BUTTON_POSITIVE)
        // The same crossing written in metres replaces the first one rather than adding a second.
        type("6616000 718000")
        click(DialogInterface.BUTTON_POSITIVE)
        assertEquals(1, points(GridLayer.CROSS).size)
        type("6615/717")
        // The neutral button adds a UPK instead of a crossing, while the negative button adds
        // nothing; the crossing count stays 1.
        click(DialogInterface.BUTTON_NEUTRAL)
        type("6614/716")
        click(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(1, points(GridLayer.CROSS).size)
        assertAt(717_000.0, 6_615_000.0, "6615/717", points(GridLayer.UPK).single())
    }
}
