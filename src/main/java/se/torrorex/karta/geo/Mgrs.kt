package se.torrorex.karta.geo

import java.io.IOException
import kotlin.math.floor
import kotlin.math.pow

/**
 * MGRS (Military Grid Reference System) på norra halvklotet (lat 0–84°), byggt på [Utm].
 *
 * Formatet: `zon` + latitudbandets bokstav (`CDEFGHJKLMNPQRSTUVWX`, 8° breda) +
 * 100 km-rutans kolumn- och radbokstav, sedan lika många easting- som northing-siffror.
 * [corner] tolkar en MGRS till rutans sydvästra UTM-hörn, [decode] ger rutans centrum
 * som lat/lon och [encode] går åt andra hållet.
 */
object Mgrs {
    private const val COL_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ"
    private const val ROW_LETTERS = "ABCDEFGHJKLMNPQRSTUV"
    private const val BAND_LETTERS = "CDEFGHJKLMNPQRSTUVWX"

    /**
     * @param digits 0 (bara 100 km-rutan, inga siffror),
     *  1..5 siffror per axel (10 km … 1 m). Per axel — totalen dubbelt det.
     */
    fun encode(lat: Double, lon: Double, digits: Int = 4): String {
        require(lat in 0.0..84.0) { "Endast norra halvklotet stöds (lat 0–84)" }
        require(digits in 0..5) { "digits måste vara 0–5 per axel" }
        val zone = Utm.zoneFor(lat, lon)
        val (easting, northing) = Utm.forward(lat, lon, zone)
        // UTM eastings stay within 100–900 km, so this gives 0..7; e.g. 674,321 m gives 5.
        val columnIndex = floor(easting / 100_000.0).toInt() - 1       // 0-baserad kolumnindex
        // Row letters repeat every 20 × 100 km, which is 2,000 km of northing.
        val rowRaw = floor(northing / 100_000.0).toInt() % 20          // 0-baserad radindex
        // Even zones start their row letters 5 steps later; corner undoes this with floorMod.
        val oddZoneShift = if (zone % 2 == 1) 0 else 5
        // Zones cycle through three sets of 8 column letters; zone 33 starts at index 16, so
        // column 5 reads index 21.
        val column = COL_LETTERS[((zone - 1) % 3) * 8 + columnIndex]
        val row = ROW_LETTERS[(rowRaw + oddZoneShift) % 20]
        val band = BAND_LETTERS[bandIndex(lat)]
        val scale = 10.0.pow(5 - digits)
        // Floor, not rounding, so the digits name the cell's south-west corner; 674,321 m with 4
        // digits gives 7432.
        val easting5 = floor((easting % 100_000.0) / scale).toInt()   // för "digits"-siffer-visning
        val northing5 = floor((northing % 100_000.0) / scale).toInt()
        return buildString {
            append(zone)
            append(band)
            append(column)
            append(row)
            if (digits > 0) {
                append(easting5.toString().padStart(digits, '0'))
                append(northing5.toString().padStart(digits, '0'))
            }
        }
    }

    /** MGRS → lat/lon i rutans centrum (hela 100 km-rutan ger dess sydvästra hörn). */
    @Throws(IOException::class)
    fun decode(mgrs: String): LatLon {
        val c = corner(mgrs)
        // A bare 100 km square gets no centre offset and yields its corner.
        val half = if (c.cell < 100_000.0) c.cell / 2.0 else 0.0
        return Utm.inverse(c.easting + half, c.northing + half, c.zone)
    }

    /**
     * MGRS → den angivna rutans sydvästra UTM-hörn, samt rutans storlek i meter
     * (bestäms av antalet siffror).
     */
    @Throws(IOException::class)
    fun corner(mgrs: String): UtmCell {
        val compact = mgrs.filterNot { it.isWhitespace() }.uppercase()
        val m = PATTERN.matchEntire(compact)
            ?: throw IllegalArgumentException("Ogiltigt MGRS-format: \"$mgrs\"")
        val (zoneStr, bandLetter, colLetter, rowLetter, digitsPart) = m.destructured
        val zone = zoneStr.toInt()
        require(zone in 1..60) { "Zon måste vara 1–60" }
        // Half the digits are easting and half northing; "12345678" gives 4 each and a 10 m cell.
        require(digitsPart.length % 2 == 0) { "Antal siffror måste vara jämnt (easting + northing)" }
        val digitCount = digitsPart.length / 2
        val easting5 = digitsPart.substring(0, digitCount)
        val northing5 = digitsPart.substring(digitCount)
        val setBase = ((zone - 1) % 3) * 8
        val col0 = COL_LETTERS.indexOf(colLetter) - setBase
        // The column letter must belong to this zone's 8-letter set.
        require(col0 in 0..7) { "Kolumnbokstaven $colLetter finns inte i zon $zone" }
        val oddZoneShift = if (zone % 2 == 1) 0 else 5
        // floorMod keeps the index in 0..19 while removing the even-zone shift.
        val rowRaw = Math.floorMod(ROW_LETTERS.indexOf(rowLetter) - oddZoneShift, 20)
        val cell = 10.0.pow(5 - digitCount)
        // The +1 undoes the −1 applied in encode.
        val easting = (col0 + 1) * 100_000.0 + (if (digitCount == 0) 0.0 else easting5.toDouble() * cell)
        val northing = if (digitCount == 0) {
            // Radbokstaven upprepas var 2 000 km; välj den 100 km-rad med rätt index
            // som ligger närmast latitudbandets mitt.
            val bandLatApprox = -80.0 + BAND_LETTERS.indexOf(bandLetter) * 8.0 + 4.0
            // The band centre on the zone's central meridian anchors which 2,000 km cycle the row
            // belongs to.
            val bandNorthK = floor(Utm.forward(bandLatApprox, zoneCentralMeridian(zone), zone).second / 100_000.0).toLong()
            // Steps −9..+10 rows from the band-centre row to the nearest one with this index; with
            // bandNorthK 66 and rowRaw 5, floorMod gives 19, hence −1 and row 65.
            val bestFit = bandNorthK + Math.floorMod(rowRaw - bandNorthK, 20L).let { if (it > 10) it - 20 else it }
            bestFit * 100_000.0
        } else {
            val bandIdx = BAND_LETTERS.indexOf(bandLetter)
            val bandLatApprox = -80.0 + bandIdx * 8.0 + 4.0
            val bandNorthK = floor(Utm.forward(bandLatApprox, zoneCentralMeridian(zone), zone).second / 100_000.0).toLong()
            // Same nearest-row choice as the digitless branch; the digits then add the offset
            // within the cell.
            val northingK = bandNorthK + Math.floorMod(rowRaw - bandNorthK, 20L).let { if (it > 10) it - 20 else it }
            northingK * 100_000.0 + northing5.toDouble() * cell
        }
        return UtmCell(zone = zone, easting = easting, northing = northing, cell = cell)
    }

    /**
     * Kompletterar en partiell MGRS ([input]) med en referens ([prefix], t.ex. [square] av en
     * känd position). En redan fullständig [input] returneras som den är; börjar [input] med
     * en bokstav ersätter den referensens två sista tecken (100 km-rutan), annars sätts hela
     * referensen framför.
     */
    fun complete(input: String, prefix: String): String {
        val compact = input.filterNot { it.isWhitespace() }.uppercase()
        val ref = prefix.filterNot { it.isWhitespace() }.uppercase()
        // Only a string starting with the zone number counts as complete.
        if (compact.firstOrNull()?.isDigit() == true && PATTERN.matches(compact)) return compact // fullständig, ingen referens behövs
        // A leading letter brings its own 100 km square, so the reference loses its last two
        // characters: "33VWE" and "XF1234" give "33VXF1234".
        val letters = if (compact.firstOrNull()?.isLetter() == true) ref.dropLast(2) else ref
        return letters + compact
    }

    /** Zon, band och 100 km-ruta ur en MGRS (utan siffror), eller null vid ogiltigt format. */
    fun square(mgrs: String): String? {
        val compact = mgrs.filterNot { it.isWhitespace() }.uppercase()
        val m = PATTERN.matchEntire(compact) ?: return null
        val (zone, band, col, row, _) = m.destructured
        return "$zone$band$col$row"
    }

    data class UtmCell(val zone: Int, val easting: Double, val northing: Double, val cell: Double)

    /**
     * The clamp keeps latitude 84, which computes to 20, in the last band.
     */
    private fun bandIndex(latitude: Double): Int = floor((80.0 + latitude) / 8.0).toInt().coerceIn(0, 19)

    /**
     * Zone 33 gives 15°.
     */
    private fun zoneCentralMeridian(zone: Int): Double = (zone - 1) * 6.0 - 180.0 + 3.0

    private val PATTERN = Regex("^(\\d{1,2})([CDEFGHJKLMNPQRSTUVWX])([A-HJ-NP-Z])([A-HJ-NP-V])(\\d*)$")
}
