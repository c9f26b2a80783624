package se.torrorex.karta

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import se.torrorex.karta.TestFiles.features
import se.torrorex.karta.TestFiles.mbtiles
import se.torrorex.karta.TestFiles.start

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun info(a: MainActivity) = a.findViewById<TextView>(R.id.infoText).text.toString()

    @Test
    fun startShowsGridAndMgrsReadoutOfMapCentre() {
        mbtiles("stockholm.mbtiles", "baselayer", "17.5,59.0,18.5,59.6")
        val a = start()
        assertTrue(features(a, GridLayer.LINES).isNotEmpty())
        // Centre 59.3 N 18.0 E lies in UTM zone 34, band V.
        assertTrue(info(a), info(a).matches(Regex("34V[A-Z]{2}\\d{8}")))
    }
}
