package se.torrorex.karta.geo

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.sin

/**
 * Reporting formats.
 *
 * 1) Polar ("ri 2226 avs 2475 m från UPK14"): azimuth in mils and distance.
 *
 * 2) Words ("1650 m S om UPK14"): compass point and distance rounded to
 *    ROUND_M, only used when the described position stays within the
 *    allowed error of the real one.
 */
object Rapport {
    /** Default maximum position error for the word form. */
    const val MAX_ERROR_M: Double = 100.0
    const val AT_M = 30
    const val NEAR_M = 2000
    const val ROUND_M = 50
    private val POINTS = listOf("N", "NO", "O", "SO", "S", "SV", "V", "NV")
    /** Placeholder for own position in phrases: "ri 2132 avs 1850 m från {me}". */
    const val ME = "{me}"

    data class Options(
        val nearM: Int = NEAR_M,
        val maxErrorM: Double = MAX_ERROR_M,
        /** Preference: words (direction + distance, default), mils (polar) or absolute. */
        val prio: Prio = Prio.WORDS,
        /** Also describe the target from own position (vi). */
        val fromMe: Boolean = true,
    )

    enum class Prio(val key: String) {
        /** Compass point + distance; UPK forms only when the UPK is near. */
        WORDS("ord"),
        /** Azimuth in mils + distance from a near UPK. */
        MILS("streck"),
        /** Absolute coordinates. */
        ABSOLUTE("abs");

        companion object {
            fun of(key: String?): Prio? = Prio.entries.firstOrNull { it.key == key }
        }
    }

    /** Nearest UPK and polar (north azimuth, metres). */
    fun nearest(p: LatLon, upks: List<Waypoint>): Pair<Waypoint, Polar>? =
        upks.map { it to Polar.between(it.position, p) }.minByOrNull { it.second.meters }

    fun polarText(polar: Polar, from: String, angle: (Int) -> String): String =
        "ri ${angle(polar.mils)} avs ${polar.meters} m från $from"

    /**
     * Word phrase: "vid <from>" when closer than AT_M, otherwise compass point and
     * rounded distance, or null when that description is off by more than maxErrorM.
     */
    fun words(polar: Polar, from: String, maxErrorM: Double = MAX_ERROR_M): String? {
        // Below AT_M, "vid" is returned without checking maxErrorM.
        if (polar.meters < AT_M) return "vid $from"
        val sector = sector(polar.mils)
        val m = rounded(polar.meters)
        return if (error(polar) > maxErrorM) null else "$m m ${POINTS[sector]} om $from"
    }

    /** Position error in metres to the actual point for sector + rounded distance. */
    fun error(polar: Polar): Double {
        // This is the distance between the real point and the point the phrase names (sector
        // centre, rounded distance). At 400 mils and 1000 m the phrase says NO, 22.5° off, so the
        // error is about 390 m.
        val bearing = 2 * PI * polar.mils / Polar.MILS_PER_TURN
        val angle = PI / 4 * sector(polar.mils)
        val m = rounded(polar.meters)
        val ax = polar.meters * sin(bearing) - m * sin(angle)
        val ay = polar.meters * cos(bearing) - m * cos(angle)
        return hypot(ax, ay)
    }

    /**
     * Each sector is 800 mils centred on its point: 6000 gives (6400/800)%8 = 0 (N), and 3147
     * gives 4 (S).
     */
    private fun sector(mils: Int): Int = (mils + 400) / 800 % 8

    /**
     * Rounds half up to the nearest 50 m and never goes below 50, so 1624 gives 1600 and 20 gives
     * 50.
     */
    private fun rounded(meters: Int): Int =
        max(ROUND_M, (meters + ROUND_M / 2) / ROUND_M * ROUND_M)

    /** Report fields for "vi" and "mal", plus the preferred key of each under "<prefix>_val". */
    fun fields(
        vi: LatLon?,
        mal: LatLon?,
        upks: List<Waypoint>,
        absolute: (LatLon) -> String?,
        angle: (Int) -> String,
        options: Options = Options(),
    ): Map<String, String> {
        // Insertion order is kept, and link() emits the fields in this order.
        val out = linkedMapOf<String, String>()
        vi?.let {
            val near = addPosition(absolute, upks, out, angle, options, "vi", it)
            choosePosition(options, near, out, "vi")
        }
        mal?.let {
            val near = addPosition(absolute, upks, out, angle, options, "mal", it)
            if (vi != null && options.fromMe) {
                val polar = Polar.between(vi, it) // bearing/distance from me
                // Two identical points have no direction, so no "from me" forms are written.
                if (polar.meters > 0) {
                    out["mal_mig"] = polarText(polar, ME, angle)
                    words(polar, ME, options.maxErrorM)?.let { w -> out["mal_mig_ord"] = w }
                }
            }
            // This runs after the mal_mig keys are added, so they can be chosen.
            choosePosition(options, near, out, "mal")
        }
        return out
    }

    /** Puts the absolute, UPK polar and UPK word forms of the point in the map; returns whether the nearest UPK is within nearM. */
    private fun addPosition(
        absolute: (LatLon) -> String?,
        upks: List<Waypoint>,
        out: MutableMap<String, String>,
        format: (Int) -> String,
        options: Options,
        prefix: String,
        p: LatLon,
    ): Boolean {
        absolute(p)?.let { out[prefix] = it }
        // With no UPKs, no UPK fields are written and the point counts as not near.
        val (upk, polar) = nearest(p, upks) ?: return false
        out["${prefix}_upk"] = polarText(polar, upk.name, format)
        words(polar, upk.name, options.maxErrorM)?.let { out["${prefix}_upk_ord"] = it }
        return polar.meters <= options.nearM
    }

    private fun choosePosition(
        options: Options,
        near: Boolean,
        out: MutableMap<String, String>,
        prefix: String,
    ) {
        val order = when (options.prio) {
            Prio.WORDS -> listOfNotNull(if (near) "upk_ord" else null, "mig_ord", if (near) "upk" else null, "abs")
            Prio.MILS -> listOfNotNull(if (near) "upk" else null, "abs")
            Prio.ABSOLUTE -> listOf("abs")
        }
        // Every key is appended as a fallback, so some present form is still picked. "abs" stands
        // for the bare prefix key.
        val full = order + listOf("upk_ord", "mig_ord", "upk", "abs", "mig")
        full.firstOrNull { out.containsKey(if (it == "abs") prefix else "${prefix}_$it") }
            ?.let { out["${prefix}_val"] = it }
    }

    /** Link = base URL + fields under #karta= (query form 'karta=1&key=value…'), values encoded with the provided function. */
    fun link(base: String, fields: Map<String, String>, encode: (String) -> String): String =
        base + "#karta=1" + fields.entries.joinToString("") { (k, v) -> "&$k=${encode(v)}" }
}
