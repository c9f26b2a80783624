/*
 * Checks coordinate text and projections against fixed Stockholm values: formatting and parsing of
 * every CoordFormat, short SWEREF crossing input, MGRS encode, decode, corner and complete, UTM
 * zones, and the SWEREF and Web Mercator views. near compares latitude and longitude separately,
 * by default to within 2e-5°, which is about 2 m north–south.
 */
package se.torrorex.karta.geo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

/** Known values: Stockholm 59.3293 N 18.0686 E, worked out with the Krüger series (WGS84/GRS80). */
class CoordsTest {
    private val sthlm = LatLon(59.3293, 18.0686)
    private val sthlmSweref = EastNorth(674571.87, 6580743.01)

    private fun near(expected: LatLon, actual: LatLon, deg: Double = 2e-5) {
        assertEquals(expected.lat, actual.lat, deg)
        assertEquals(expected.lon, actual.lon, deg)
    }

    @Test
    fun formatsAndParsesEachFormat() {
        assertEquals("34VCL33238039", Coords.format(sthlm, CoordFormat.MGRS))
        assertEquals("N 6580743 E 674572", Coords.format(sthlm, CoordFormat.SWEREF))
        assertEquals("59.32930, 18.06860", Coords.format(sthlm, CoordFormat.WGS84))
        // Every format round-trips when written with 5 decimals.
        for (f in CoordFormat.entries) near(sthlm, Coords.parse(Coords.format(sthlm, f, 5)))
    }

    @Test
    fun parsesLabelledOrderAndDegreeForms() {
        // Labels may come in either order, and unlabelled pairs are accepted in either order too.
        for (t in listOf("N 6580743 E 674572", "E 674572 N 6580743", "674572 6580743", "6580743, 674572")) {
            near(sthlm, Coords.parse(t))
        }
        near(sthlm, Coords.parse("E 18.0686, N 59.3293"))
        near(LatLon(59.32931, 18.06861), Coords.parse("59°19'45.5\" N, 18°4'7\" E"), 1e-5)
        // Degree-minute forms with S and E hemisphere letters work as well; 33°51.5'S gives
        // −33.858333.
        near(LatLon(-33.858333, 151.208333), Coords.parse("33°51.5'S 151°12.5'E"), 1e-5)
    }

    @Test
    fun rejectsEmptyAndUnknownText() {
        // Blank text, words, 70 minutes, and three bare numbers are all rejected.
        for (t in listOf("  ", "hello", "59°70' N, 18° E", "12 34 56")) {
            assertThrows(IllegalArgumentException::class.java) { Coords.parse(t) }
        }
    }

    @Test
    fun swerefCrossingInShortKmAndMetreForms() {
        // Near Stockholm (N 6580743, E 674572) "16" is the nearest ..16 km line: 6616, "18" → 718.
        val expected = 718_000.0 to 6_616_000.0
        for (t in listOf("16/18", "16 / 18", "6616/718", "6616000 718000", "E 718 N 6616", "718/6616")) {
            assertEquals(t, expected, Coords.swerefCrossing(t, sthlm))
        }
        assertEquals("6616/718", Coords.swerefCrossingLabel(718_000.0, 6_616_000.0))
        // A single number, three parts, and an over-long number all throw.
        for (t in listOf("16", "16/18/20", "99/12345678")) {
            assertThrows(IllegalArgumentException::class.java) { Coords.swerefCrossing(t, sthlm) }
        }
    }

    @Test
    fun mgrsEncodeDecodeAndCorner() {
        // With 0 digits only zone, band and 100 km square are left.
        assertEquals("34VCL", Mgrs.encode(sthlm.lat, sthlm.lon, 0))
        assertEquals("34VCL3323080391", Mgrs.encode(sthlm.lat, sthlm.lon, 5))
        // Odd zone, no row shift: 59 N 16 E is E 557451 N 6540482 in zone 33.
        assertEquals("33VWF5745040481", Mgrs.encode(59.0, 16.0, 5))
        // Lower case and spaces are accepted; 5 digit pairs give a 1 m cell, and a bare square
        // gives a 100 km one.
        assertEquals(Mgrs.UtmCell(34, 333230.0, 6580391.0, 1.0), Mgrs.corner("34v cl 33230 80391"))
        assertEquals(Mgrs.UtmCell(34, 300000.0, 6500000.0, 100000.0), Mgrs.corner("34VCL"))
        // decode gives the 10 m cell's centre.
        val (e, n) = Utm.forward(Mgrs.decode("34VCL33238039").lat, Mgrs.decode("34VCL33238039").lon, 34)
        // "3323" is 333230 at 10 m precision, so the cell centre is 333230 + 5 = 333235.
        assertEquals(333235.0, e, 0.01)
        assertEquals(6580395.0, n, 0.01)
        // Each malformed reference must throw: the letter I, an odd number of digits, zone 61, and
        // 34VWL1234.
        for (bad in listOf("34VIL", "34VWL1234", "34VCL123", "61VCL")) {
            assertThrows(IllegalArgumentException::class.java) { Mgrs.corner(bad) }
        }
        assertThrows(IllegalArgumentException::class.java) { Mgrs.encode(-10.0, 18.0) }
    }

    @Test
    fun mgrsCompleteAndSquare() {
        // Digits alone take the reference's zone, band and square; two letters plus digits keep
        // the reference's zone and band; a full reference is left as it is.
        assertEquals("34VCL1234", Mgrs.complete("12 34", "34VCL"))
        assertEquals("34VCM1234", Mgrs.complete("cm1234", "34VCL"))
        assertEquals("33VWF1234", Mgrs.complete("33VWF1234", "34VCL"))
        assertEquals("34VCL", Mgrs.square("34vcl 3323 8039"))
        assertNull(Mgrs.square("34V"))
    }

    @Test
    fun utmZonesAndRoundTrip() {
        assertEquals(34, Utm.zoneFor(59.0, 18.0))
        // The zone 33/34 boundary lies exactly at 18° E.
        assertEquals(33, Utm.zoneFor(59.0, 17.99))
        assertEquals(32, Utm.zoneFor(60.0, 5.0))
        // Between 56 and 64 N zone 32 is widened west to 3° E, so 5° E at 60 N is zone 32, while
        // 2.9° E stays 31 and 55 N follows the normal rule.
        assertEquals(31, Utm.zoneFor(60.0, 2.9))
        assertEquals(31, Utm.zoneFor(55.0, 5.0))
        val (e, n) = Utm.forward(sthlm.lat, sthlm.lon, 34)
        assertEquals(333230.06, e, 0.01)
        assertEquals(6580391.32, n, 0.01)
        near(sthlm, Utm.inverse(e, n, 34), 1e-8)
    }

    @Test
    fun swerefAndViewRoundTrips() {
        val p = Sweref.forward(sthlm)
        assertEquals(sthlmSweref.east, p.east, 0.01)
        assertEquals(sthlmSweref.north, p.north, 0.01)
        near(sthlm, Sweref.inverse(p), 1e-8)
        // East 500000 is 1.7e6 m from the view origin: 0.40531 of the world, lon −34.0878.
        assertEquals(-34.08783, SwerefView.planeToView(EastNorth(500_000.0, 7_000_000.0)).lon, 1e-4)
        val back = SwerefView.viewToPlane(SwerefView.planeToView(sthlmSweref))
        assertEquals(sthlmSweref.east, back.east, 1e-6)
        assertEquals(sthlmSweref.north, back.north, 1e-6)
        near(sthlm, SwerefView.fromView(SwerefView.toView(sthlm)), 1e-9)
        // The Web Mercator view round-trips exactly, with zero tolerance.
        near(sthlm, WebMercatorView.fromView(WebMercatorView.toView(sthlm)), 0.0)
        // Equator circumference 40,075,016.69 m × cos 60° = 20,037,508.34 m.
        assertEquals(20_037_508.34, WebMercatorView.metersPerWorld(60.0), 0.01)
    }
}
