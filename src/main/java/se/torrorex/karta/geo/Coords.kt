package se.torrorex.karta.geo

import java.util.Locale
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.roundToLong

/**
 * Koordinatformat som syns i appen: MGRS, SWEREF 99 TM (metrar) och
 * WGS84 (decimalgrader).
 *
 * [parse] avgör INTE formatet i förväg utan provar i ordning — ett felkastande
 * steg glider vidare till nästa:
 *   1. MGRS
 *   2. WGS84       — förekomst av "°" eller decimalpunkt ("56.72, 15.12")
 *   3. SWEREF 99 TM
 */
object Coords {

    fun format(p: LatLon, format: CoordFormat, mgrsDigits: Int = 4): String = when (format) {
        CoordFormat.MGRS -> Mgrs.encode(p.lat, p.lon, mgrsDigits)
        CoordFormat.SWEREF -> {
            // The output is labelled N before E, so parse reads it back in that order.
            val (e, n) = Utm.forward(p.lat, p.lon, SWEREF_ZONE)
            "N ${n.roundToLong()} E ${e.roundToLong()}"
        }
        // Locale.ROOT keeps the decimal point, so parse reads the text back as degrees. A comma
        // locale would give four numbers instead of two.
        CoordFormat.WGS84 -> "%.5f, %.5f".format(Locale.ROOT, p.lat, p.lon)
    }

    /** Läser MGRS, SWEREF 99 TM (metrar) eller WGS84. Kastar [IllegalArgumentException]. */
    fun parse(text: String): LatLon {
        val t = text.trim()
        if (t.isEmpty()) throw IllegalArgumentException("Tom position")
        // Any exception from MGRS decoding falls through. Degrees are then tried before SWEREF,
        // and both return null rather than throwing.
        return runCatching { Mgrs.decode(t) }.getOrElse {
            degrees(t)
                ?: sweref(t)?.let { (e, n) -> Utm.inverse(e, n, SWEREF_ZONE) }
                ?: throw IllegalArgumentException("Okänd position: \"$text\"")
        }
    }

    /** Exakt två hela tal (metrar) och rimliga koordinater; ger (east, north). */
    private fun sweref(t: String): Pair<Double, Double>? {
        val (a, b) = twoNumbers(t) ?: return null
        // The return inside map exits sweref itself, not just the lambda.
        val (va, vb) = listOf(a, b).map { it.toDoubleOrNull() ?: return null }
        // Bara hela tal godtas
        if (listOf(va, vb).any { it != floor(it) }) return null
        // Märkta koordinater (N/E resp. N/Ö) avgör ordningen — endast utan märkning
        // chansas med heuristiken
        val (n, e) = when (labelledOrder(t)) {
            true -> va to vb
            false -> vb to va
            // Unlabelled input counts as north first only if the first value lies in the northing
            // range.
            null -> if (va in NORTH) va to vb else vb to va
        }
        // The result is (east, north), the reverse of the n/e order above.
        return if (n in NORTH && e in EAST) e to n else null
    }

    /** true = N kommer först, false = E först, null = omärkt. */
    private fun labelledOrder(t: String): Boolean? {
        val u = t.uppercase()
        // The letter must not follow another letter; range.last is the letter's own index. East
        // accepts E, Ö or O.
        val n = Regex("(^|[^A-Z])N").find(u)?.range?.last ?: return null
        val e = Regex("(^|[^A-Z])[EÖO]").find(u)?.range?.last ?: return null
        return n < e
    }

    private fun twoNumbers(t: String): Pair<String, String>? {
        val nums = NUMBER.findAll(t).map { it.value.replace(',', '.') }.toList()
        return if (nums.size == 2) nums[0] to nums[1] else null
    }

    /** WGS84 med "°" ("56°43.2' N, 15°7.5' E") eller decimalgrader ("56.72, 15.125"). */
    private fun degrees(t: String): LatLon? {
        val u = t.uppercase()
        val vals = if ('°' in u) {
            val groups = Regex(
                """(-?\d+(?:[.,]\d+)?)\s*°\s*(?:(\d+(?:[.,]\d+)?)\s*['′]\s*)?(?:(\d+(?:[.,]\d+)?)\s*["″]\s*)?"""
            ).findAll(u).toList()
            if (groups.size != 2) return null
            groups.map { m ->
                val d = m.groupValues[1].replace(',', '.').toDouble()
                val min = m.groupValues[2].replace(',', '.').toDoubleOrNull() ?: 0.0
                val sec = m.groupValues[3].replace(',', '.').toDoubleOrNull() ?: 0.0
                // This returns null from degrees, not from the lambda.
                if (min >= 60 || sec >= 60) return null
                // Minutes and seconds take the sign of the degrees: -15°30' gives -15.5.
                d + (min / 60 + sec / 3600) * (if (d < 0) -1 else 1)
            }
        } else {
            val (a, b) = twoNumbers(u) ?: return null
            // Bara decimalpunktsformat — hela tal tolkas som sweref
            if ('.' !in a && '.' !in b) return null
            listOf(a.toDouble(), b.toDouble())
        }
        // Only input labelled E before N is swapped; unlabelled input stays latitude first.
        val (latRaw, lonRaw) = if (labelledOrder(u) == false) vals[1] to vals[0] else vals[0] to vals[1]
        val south = Regex("(^|[^A-Z])S($|[^A-Z])").containsMatchIn(u)
        val west = Regex("(^|[^A-Z])W($|[^A-Z])").containsMatchIn(u)
        // An S or W letter forces the value negative, whatever sign was typed.
        val lat = if (south) -abs(latRaw) else latRaw
        val lon = if (west) -abs(lonRaw) else lonRaw
        return if (abs(lat) <= 84 && abs(lon) <= 180) LatLon(lat, lon) else null
    }

    /**
     * Parsar en korsning av två sweref-linjer ("16 / 18", "6416/318") nära [near].
     * Ger (east, north) i meter. Kastar [IllegalArgumentException].
     */
    fun swerefCrossing(input: String, near: LatLon): Pair<Double, Double> {
        val (a, b) = twoNumbers(input) ?: throw IllegalArgumentException("Två tal behövs: \"$input\"")
        val (refE, refN) = Utm.forward(near.lat, near.lon, SWEREF_ZONE)
        // Standardordningen är N/E; märkt E före N vänder den
        val (first, second) = when (labelledOrder(input)) {
            // E was labelled before N, so the pair is swapped.
            false -> b to a
            // Omärkt: korta tal tas som N/E, annars avgör om första talet
            // kan vara en nordlinje
            null -> when {
                a.length <= 2 && b.length <= 2 -> a to b
                // If the first number cannot be a northing, it is taken as the easting.
                swerefCrossingValue(a, refN, NORTH_KM) == null -> b to a
                else -> a to b
            }
            else -> a to b
        }
        val n = swerefCrossingValue(first, refN, NORTH_KM) ?: throw IllegalArgumentException("Okänd northing: $first")
        val e = swerefCrossingValue(second, refE, EAST_KM) ?: throw IllegalArgumentException("Okänd easting: $second")
        return e to n
    }

    // Rimliga km-tal för SWEREF 99 TM-linjer
    private val NORTH_KM = 6000..7800
    private val EAST_KM = 100..999

    /**
     * En linje i meter. 1–2 siffror är km inom 100 km-rutan, vald närmast [ref];
     * längre tal är hela km inom [km] eller meter inom samma intervall.
     */
    private fun swerefCrossingValue(text: String, ref: Double, km: IntRange): Double? {
        val v = text.toLongOrNull() ?: return null
        return when {
            text.length <= 2 -> {
                // With ref 6_498_000 and v=2, base is 6_402_000. Of 6_302_000, 6_402_000 and
                // 6_502_000, the nearest is 6_502_000.
                val base = floor(ref / 100_000) * 100_000 + v * 1000.0
                listOf(base - 100_000, base, base + 100_000).minByOrNull { abs(it - ref) }
            }
            // "6416" means whole km, giving 6_416_000 m.
            v <= km.last && v >= km.first -> v * 1000.0
            // Redan i meter inom intervallet: tas bokstavligt
            v.toDouble() in km.first * 1000.0..km.last * 1000.0 -> v.toDouble()
            else -> null
        }
    }

    /** Korsningens etikett i km, "{N}/{E}". */
    fun swerefCrossingLabel(east: Double, north: Double): String =
        "${(north / 1000).roundToLong()}/${(east / 1000).roundToLong()}"

    private val NUMBER = Regex("-?\\d+(?:[.,]\\d+)?")
    private val NORTH = 6_000_000.0..7_800_000.0
    private val EAST = 100_000.0..1_000_000.0
    const val SWEREF_ZONE = 33
}
