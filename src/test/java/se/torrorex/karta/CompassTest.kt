/*
 * Drives MainActivity's compass features under Robolectric by adding a shadow rotation-vector
 * sensor and sending it synthetic rotation quaternions. Each test starts the activity on one base
 * map around 59.3 N, 18.0 E. The tests then check the live and locked bearing lines drawn by
 * GridLayer, the flat-phone check, the mils overlay and the path taken when there is no sensor.
 * Expected bearings are recomputed from the magnetic azimuth using Android's declination model and
 * the meridian convergence of UTM zone 34.
 */
package se.torrorex.karta

import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.geojson.LineString
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast
import se.torrorex.karta.TestFiles.features
import se.torrorex.karta.TestFiles.menu
import se.torrorex.karta.geo.LatLon
import se.torrorex.karta.geo.Polar
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.tan

@RunWith(RobolectricTestRunner::class)
class CompassTest {
    private lateinit var a: MainActivity
    /**
     * The centre of the test map's bounds, where the camera lands and so where lines start.
     */
    private val origin = LatLon(59.3, 18.0)
    private val sensors get() = a.getSystemService(SensorManager::class.java)

    @Before
    fun startWithMap() {
        TestFiles.mbtiles("m.mbtiles", "baselayer", "17.5,59.0,18.5,59.6")
        a = TestFiles.start()
    }

    /**
     * Without this call the shadow SensorManager has no rotation-vector sensor, and Compass.start
     * fails.
     */
    private fun addCompass() = shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR))

    /** A phone held flat and turned to [azimuth] (about z), or tipped 60° forward (about x). */
    private fun send(azimuth: Double, flat: Boolean = true) {
        // A rotation vector is the quaternion axis·sin(θ/2) followed by cos(θ/2); the azimuth is
        // negated because Android's azimuth grows clockwise, while a positive turn about z is
        // counter-clockwise. A 60° pitch is well past FLAT_DEG of 25.
        val h = Math.toRadians(if (flat) -azimuth else 60.0) / 2
        val v = if (flat) floatArrayOf(0f, 0f, sin(h).toFloat(), cos(h).toFloat()) else floatArrayOf(sin(h).toFloat(), 0f, 0f, cos(h).toFloat())
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
            .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)).setValues(v).setTimestamp(1).build())
    }

    /** Grid bearing in mils: magnetic + declination − convergence (zone 34, central meridian 21° E). */
    private fun expected(azimuth: Double): Int {
        val declination = GeomagneticField(59.3f, 18f, 0f, System.currentTimeMillis()).declination
        // Convergence atan(tan Δλ · sin φ) with Δλ = −3° and φ = 59.3° is about −2.58°, so
        // subtracting it adds about 2.58°.
        val convergence = Math.toDegrees(atan(tan(Math.toRadians(18.0 - 21.0)) * sin(Math.toRadians(59.3))))
        // floorMod keeps the result in 0..6399, so −10 becomes 6390.
        return Math.floorMod(Math.round((azimuth + declination - convergence) * 6400 / 360).toInt(), 6400)
    }

    private fun lines(kind: String) = features(a, GridLayer.BEARING).filter { it.getStringProperty("kind") == kind }
        .map { (it.geometry() as LineString).coordinates().let { c -> LatLon(c.first().latitude(), c.first().longitude()) to LatLon(c.last().latitude(), c.last().longitude()) } }

    private fun assertBearing(mils: Int, line: Pair<LatLon, LatLon>) {
        val p = Polar.between(line.first, line.second)
        assertEquals(mils.toDouble(), p.mils.toDouble(), 3.0)
        // The length must match LINE_M to within 5 m.
        assertEquals(10_000.0, p.meters.toDouble(), 5.0)
    }

    @Test
    fun bearingLinesFollowTheCompassAndLock() {
        addCompass()
        menu(a, R.string.menu_bearing_line)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.lineButtons).visibility)
        send(40.0)
        a.findViewById<View>(R.id.btnLineLock).performClick()
        send(300.0)
        // The locked line keeps its 40° bearing after the live one has moved to 300°.
        assertBearing(expected(40.0), lines("locked").single())
        assertBearing(expected(300.0), lines("live").single())
        assertEquals(origin.lat, lines("live").single().first.lat, 1e-9)
        assertTrue(a.findViewById<TextView>(R.id.infoText).text.startsWith("Pejling "))
        a.findViewById<View>(R.id.btnLineDone).performClick()
        assertEquals(1, lines("locked").size)
        assertEquals(0, lines("live").size)
        assertEquals(View.GONE, a.findViewById<View>(R.id.lineButtons).visibility)
        // Done stops the compass, so no sensor listener remains.
        assertTrue(shadowOf(sensors).listeners.isEmpty())
    }

    @Test
    fun notFlatAsksToHoldFlatAndDrawsNoLine() {
        addCompass()
        menu(a, R.string.menu_bearing_line)
        send(40.0, flat = false)
        assertEquals(a.getString(R.string.bearing_hold_flat), a.findViewById<TextView>(R.id.infoText).text.toString())
        assertEquals(0, lines("live").size)
    }

    @Test
    fun overlayShowsGridBearingOfTheCrosshair() {
        addCompass()
        a.findViewById<View>(R.id.btnCompass).performClick()
        val view = a.findViewById<TextView>(R.id.compassView)
        assertEquals(View.VISIBLE, view.visibility)
        send(120.0)
        // The overlay text parses as a number of mils, compared within 2.
        assertEquals(expected(120.0).toDouble(), view.text.toString().toDouble(), 2.0)
        send(120.0, flat = false)
        assertEquals(a.getString(R.string.compass_hold_flat), view.text.toString())
        a.findViewById<View>(R.id.btnCompass).performClick()
        assertEquals(View.GONE, view.visibility)
        assertTrue(shadowOf(sensors).listeners.isEmpty())
    }

    @Test
    fun withoutCompassAToastAndNothingStarts() {
        a.findViewById<View>(R.id.btnCompass).performClick()
        assertEquals(a.getString(R.string.sight_no_compass), ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, a.findViewById<View>(R.id.compassView).visibility)
        menu(a, R.string.menu_bearing_line)
        assertEquals(View.GONE, a.findViewById<View>(R.id.lineButtons).visibility)
    }
}
