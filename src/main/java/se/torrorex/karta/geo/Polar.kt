/*
 * Computes the bearing in mils and the distance from one point to another by projecting both into
 * the starting point's UTM zone and measuring the flat easting and northing differences.
 */
package se.torrorex.karta.geo

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.roundToInt

/** North azimuth (mils) and distance (metres) from one point to another. */
data class Polar(val mils: Int, val meters: Int) {
    /** Reading-form "3147" (always four digits). */
    val milsText: String
        get() = mils.toString().padStart(4, '0')

    companion object {
        fun between(from: LatLon, to: LatLon): Polar {
            val zone = Utm.zoneFor(from.lat, from.lon)
            val a = Utm.forward(from.lat, from.lon, zone)
            val b = Utm.forward(to.lat, to.lon, zone)
            val de = b.first - a.first
            val dn = b.second - a.second
            // Arguments (east, north) measure clockwise from north, and mod folds negatives, so
            // due west gives -1600, which becomes 4800.
            val mils = (atan2(de, dn) * MILS_PER_TURN / (2 * PI)).roundToInt().mod(MILS_PER_TURN)
            return Polar(mils, hypot(de, dn).roundToInt())
        }

        const val MILS_PER_TURN: Int = 6400
    }
}
