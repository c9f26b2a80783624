/*
 * Tests report building and related geo helpers: Rapport's words, error, fields and link,
 * Resection's position fix from sightings, UpkQr splitting, parsing and collecting of QR parts,
 * and Nyheter's change-log parsing. Positions are built with offset, which moves in metres on the
 * UTM zone 33 grid from a UPK at 59 N 16 E.
 */
package se.torrorex.karta.geo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ReportTest {
    private val upk = Waypoint("UPK1", LatLon(59.0, 16.0))
    /**
     * For example offset(0.0, 500.0) is 500 m grid north of the UPK.
     */
    private fun offset(de: Double, dn: Double): LatLon {
        val (e, n) = Utm.forward(upk.position.lat, upk.position.lon, 33)
        return Utm.inverse(e + de, n + dn, 33)
    }

    @Test
    fun wordsWithinTheAllowedError() {
        // 3147 mils is 2.98° off due south; 1624 m rounds to 1600: 87 m from the real point.
        assertEquals("1600 m S om UPK14", Rapport.words(Polar(3147, 1624), "UPK14"))
        assertEquals(87.2, Rapport.error(Polar(3147, 1624)), 0.1)
        // 400 mils is 22.5° off the nearest main direction, too far out at 1000 m, so no word form
        // is given.
        assertNull(Rapport.words(Polar(400, 1000), "UPK14"))
        assertEquals("vid UPK14", Rapport.words(Polar(400, 20), "UPK14"))
        // 6399 mils is just short of north, and 40 m rounds up to 50.
        assertEquals("50 m N om X", Rapport.words(Polar(6399, 40), "X"))
    }

    @Test
    fun fieldsChooseByPrio() {
        val mal = offset(0.0, 500.0)
        val vi = offset(0.0, -2500.0)
        val abs = { p: LatLon -> Coords.format(p, CoordFormat.MGRS) }
        fun fields(o: Rapport.Options) = Rapport.fields(vi, mal, listOf(upk), abs, { m -> "%04d".format(m) }, o)
        val words = fields(Rapport.Options())
        assertEquals("500 m N om UPK1", words["mal_upk_ord"])
        // The {me} placeholder is left in the text for later filling.
        assertEquals("ri 0000 avs 3000 m från {me}", words["mal_mig"])
        assertEquals("upk_ord", words["mal_val"])
        assertEquals("abs", words["vi_val"])
        assertEquals("upk", fields(Rapport.Options(prio = Rapport.Prio.MILS))["mal_val"])
        assertEquals("abs", fields(Rapport.Options(prio = Rapport.Prio.ABSOLUTE))["mal_val"])
        // UPK too far: own position's word form comes first.
        assertEquals("mig_ord", fields(Rapport.Options(nearM = 100))["mal_val"])
        assertFalse(fields(Rapport.Options(fromMe = false)).containsKey("mal_mig"))
        assertEquals(Rapport.Prio.MILS, Rapport.Prio.of("streck"))
        // Pairs are added after "#karta=1&" in insertion order, with every value passed through
        // the given encoder.
        assertEquals("https://r/#karta=1&a=b%20c&vi=x", Rapport.link("https://r/", linkedMapOf("a" to "b c", "vi" to "x")) { it.replace(" ", "%20") })
    }

    @Test
    fun resectionFindsTheObserver() {
        val (e, n) = Utm.forward(59.0, 16.0, 33)
        // Targets 1000 m east, 2000 m north and 1500 m south-west of the observer.
        val targets = listOf(1000.0 to 0.0, 0.0 to 2000.0, -1500.0 to -1500.0)
            .map { (de, dn) -> Utm.inverse(e + de, n + dn, 33) }
        // 1600 mils is east, 0 is north, and 4000 mils (225°) is south-west, each with an error of
        // 5 mils.
        val sightings = targets.zip(listOf(1600.0, 0.0, 4000.0)) { t, m -> Sighting(t, m, 5.0) }
        val r = Resection.solve(sightings)!!
        val (re, rn) = Utm.forward(r.position.lat, r.position.lon, 33)
        assertEquals(e, re, 0.5)
        assertEquals(n, rn, 0.5)
        assertTrue(r.behind.isEmpty())
        assertEquals(1600.0, r.bestAngleMils, 0.5)
        // The second target seen in the opposite direction: same line, but behind.
        val flipped = Resection.solve(sightings.mapIndexed { i, s -> if (i == 1) s.copy(mils = 3200.0) else s })!!
        assertEquals(listOf(1), flipped.behind)
    }

    @Test
    fun resectionNeedsTwoCrossingBearings() {
        val t = Sighting(offset(0.0, 1000.0), 0.0, 5.0)
        assertNull(Resection.solve(listOf(t)))
        // One sighting, or two parallel bearings of 0 mils, give no fix.
        assertNull(Resection.solve(listOf(t, t.copy(target = offset(500.0, 1000.0)))))
    }

    @Test
    fun upkQrSplitsAndParses() {
        // The double spaces in the names come back as single spaces after parsing.
        val points = (1..30).map { Waypoint("P  $it", offset(it * 100.0, it * 50.0)) }
        val parts = UpkQr.encode(points, id = "AB12")
        assertEquals(listOf("UPK AB12 1/2", "UPK AB12 2/2"), parts.map { it.lines().first() })
        val back = parts.map { UpkQr.parse(it)!! }
        // 30 points are split into parts of 25 and 5.
        assertEquals(listOf(25, 5), back.map { it.points.size })
        val all = back.flatMap { it.points }
        assertEquals(points.map { it.name.replace("  ", " ") }, all.map { it.name })
        for ((p, q) in points.zip(all)) assertTrue(Polar.between(p.position, q.position).meters <= 1)
        // 10 names of 100 chars: 7 lines fit in 900 chars.
        val long = (1..10).map { Waypoint("x".repeat(100), upk.position) }
        assertEquals(listOf(7, 3), UpkQr.encode(long).map { UpkQr.parse(it)!!.points.size })
        // Rejected: empty text, a wrong tag, a part number above the count, part 0, and a
        // lower-case id.
        for (bad in listOf("", "XYZ AB12 1/2", "UPK AB12 3/2", "UPK AB12 0/2", "UPK ab12 1/2")) assertNull(UpkQr.parse(bad))
    }

    @Test
    fun upkQrSeriesOrderDuplicatesAndNewSeries() {
        val parts = UpkQr.encode((1..30).map { Waypoint("P$it", offset(it * 10.0, 0.0)) }, id = "S1").map { UpkQr.parse(it)!! }
        val s = UpkQr.Series()
        // add returns true for a new part and false for a duplicate; missing lists the 1-based
        // numbers still absent.
        assertTrue(s.add(parts[1]))
        assertEquals(listOf(1), s.missing)
        assertFalse(s.add(parts[1]))
        assertTrue(s.add(parts[0]))
        assertTrue(s.complete)
        assertEquals((1..30).map { "P$it" }, s.points.map { it.name })
        // A part with a new id starts a new series, so after its part 1 of 3 only parts 2 and 3
        // are missing.
        s.add(UpkQr.parse("UPK S2 1/3\n34VCL3323080391 X")!!)
        assertEquals(listOf(2, 3), s.missing)
    }

    @Test
    fun nyheterParseAndSince() {
        // Versions come back newest first, each with its item lines; the # line and blank lines
        // add nothing.
        val all = Nyheter.parse("# logg\n[46] a\nx\n\n[48] c\ny\nz\n[47] b\n")
        assertEquals(listOf(48, 47, 46), all.map { it.code })
        assertEquals(listOf("y", "z"), all[0].items)
        // since keeps codes above the seen code and up to the current one: 47 and 48 when 46 was
        // seen and 48 is current.
        assertEquals(listOf(48, 47), Nyheter.since(all, 46, 48).map { it.code })
        assertEquals(listOf(47), Nyheter.since(all, 46, 47).map { it.code })
        // Text before the first [code] header is rejected.
        assertTrue(runCatching { Nyheter.parse("x\n[1] a") }.exceptionOrNull() is IllegalArgumentException)
    }
}
