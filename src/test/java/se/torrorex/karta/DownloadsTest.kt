/*
 * Drives MainActivity through the download states published by the shared Downloads object and
 * checks the info line, toasts, dialogs and map sources that follow. Each test starts on a map
 * covering the Stockholm area, so whenever no download is shown the info line holds the MGRS
 * readout of the map centre. The set helper publishes a state from a worker thread and then drains
 * the main looper, so the activity's reaction has run before anything is asserted. The @After
 * resets the state to Idle because the object outlives each test.
 */
package se.torrorex.karta

import android.widget.TextView
import java.io.File
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.style.sources.RasterSource
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import se.torrorex.karta.Downloads.State
import se.torrorex.karta.TestFiles.idle
import se.torrorex.karta.TestFiles.map
import se.torrorex.karta.TestFiles.moveTo

@RunWith(RobolectricTestRunner::class)
class DownloadsTest {
    private lateinit var a: MainActivity
    /**
     * Read fresh on every access, so each assertion sees the text as it is at that moment.
     */
    private val info get() = a.findViewById<TextView>(R.id.infoText).text.toString()

    @Before
    fun startWithMap() {
        TestFiles.mbtiles("m.mbtiles", "baselayer", "17.5,59.0,18.5,59.6")
        a = TestFiles.start()
    }

    @After
    fun idleAgain() { Downloads.set(State.Idle); idle() }

    /**
     * join waits until the worker thread has published the state, and idle then runs whatever that
     * queued on the main looper; assertions made without idle would see the old text.
     */
    private fun set(s: State) { thread { Downloads.set(s) }.join(); idle() }

    @Test
    fun progressThenNewMapShown() {
        set(State.Running("uppland.mbtiles", 5_000_000, 20_000_000, 2))
        assertEquals("uppland.mbtiles: 5.0 av 20.0 MB (2 i kö)", info)
        // The status stays while the map moves.
        moveTo(a, 59.4, 18.1)
        assertEquals("uppland.mbtiles: 5.0 av 20.0 MB (2 i kö)", info)
        val file = File(TestFiles.filesDir, "maps/uppland.mbtiles")
        TestFiles.mbtiles(file.name, "overlay", "17.9,59.2,18.2,59.5")
        set(State.Done("uppland.mbtiles", file))
        // After Done the state is back to Idle, the new file is the last raster source, and the
        // info line has fallen back to the centre readout.
        assertSame(State.Idle, Downloads.state)
        assertEquals(a.getString(R.string.download_done, "uppland.mbtiles"), ShadowToast.getTextOfLatestToast())
        assertEquals("mbtiles://" + file.path, map(a).style!!.sources.filterIsInstance<RasterSource>().last().uri)
        assertEquals("34VCL29187730", info)
    }

    @Test
    fun retryingFailedRevokedAndAppReady() {
        set(State.Running("x", 0, 1, 0, retrying = true))
        assertEquals(a.getString(R.string.download_retrying, "x"), info)
        set(State.Failed("x", "nekad", revoked = true))
        assertEquals("x kunde inte hämtas: nekad", ShadowToast.getTextOfLatestToast())
        assertEquals(a.getString(R.string.revoked_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString())
        assertSame(State.Idle, Downloads.state)
        set(State.AppReady(File("app.apk")))
        assertEquals(a.getString(R.string.update_ready_notification), ShadowToast.getTextOfLatestToast())
        assertSame(State.Idle, Downloads.state)
    }

    @Test
    fun stoppedActivityNoLongerObserves() {
        // A second activity is built here so that its lifecycle can be driven by hand; the one
        // from startWithMap is left as it is.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        a = controller.get()
        idle()
        controller.pause().stop()
        set(State.Running("x", 0, 1, 0))
        // Once paused and stopped, the activity ignores the Running state, so the readout from its
        // start stays.
        assertEquals("34VCL29187730", info)
    }
}
