package se.torrorex.karta.geo

import org.junit.Assert.assertEquals
import org.junit.Test

class AnglesTest {
    @Test
    fun milsWrapDiffAndText() {
        assertEquals(4800.0, Mils.fromDegrees(-90.0), 1e-9)
        assertEquals(0.0, Mils.fromDegrees(360.0), 1e-9)
        assertEquals(4800.0, Mils.fromRadians(-Math.PI / 2), 1e-9)
        assertEquals(-20.0, Mils.diff(6390.0, 10.0), 1e-9)
        assertEquals(20.0, Mils.diff(10.0, 6390.0), 1e-9)
        assertEquals("0685", Mils.text(685.4))
        assertEquals("6399", Mils.text(-1.0))
        assertEquals("0000", Mils.text(6399.6))
    }

    @Test
    fun milsMeanAcrossZero() {
        val (mean, sd) = Mils.mean(listOf(6390.0, 10.0))
        assertEquals(0.0, Mils.diff(mean, 0.0), 1e-9)
        assertEquals(10.0, sd, 1e-9)
    }

    @Test
    fun magneticToGridAddsDeclinationAndConvergence() {
        // On the central meridian (15 E in zone 33) the grid is true: 90° + 5° = 1688.9 mils.
        assertEquals(1688.89, Mils.magneticToGrid(90.0, 5.0, LatLon(60.0, 15.0), 33), 0.05)
        // 3° east of it at 60 N the convergence is atan(tan 3° · sin 60°) = 2.599° = 46.2 mils.
        assertEquals(6400 - 46.2, Mils.magneticToGrid(0.0, 0.0, LatLon(60.0, 18.0), 33), 0.5)
    }

    @Test
    fun polarBetweenInTheStartZone() {
        val (e, n) = Utm.forward(59.0, 16.0, 33)
        // 600 m east, 800 m north: 1000 m at atan2(600, 800) = 655.5 mils.
        assertEquals(Polar(655, 1000), Polar.between(LatLon(59.0, 16.0), Utm.inverse(e + 600, n + 800, 33)))
        assertEquals(Polar(4800, 250), Polar.between(LatLon(59.0, 16.0), Utm.inverse(e - 250, n, 33)))
        assertEquals("0042", Polar(42, 1).milsText)
    }
}
