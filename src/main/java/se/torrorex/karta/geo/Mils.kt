package se.torrorex.karta.geo

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * Vinkelmått i mil (streck): 6400 per varv.
 */
object Mils {
    const val TURN: Double = 6400.0

    /**
     * mod, unlike %, lifts negatives by one turn; −90° gives 4800.
     * The result lies in [0, 6400).
     */
    fun fromDegrees(deg: Double): Double = (deg * TURN / 360.0).mod(TURN)

    /**
     * 1600 mils is π/2.
     */
    fun toRadians(mils: Double): Double = 2 * mils * PI / TURN

    fun fromRadians(rad: Double): Double = (rad * TURN / (2.0 * PI)).mod(TURN)

    /** Kortaste vinkelskillnaden [a] − [b] i mil, korrekt runt varvet — undvika 6390 − 10 = 6380 osv. */
    fun diff(a: Double, b: Double): Double = (a - b + TURN / 2.0).mod(TURN) - TURN / 2.0

    /** Fyrsiffrig sträng i intervallet 0000–6399, nollutfylld (t.ex. 0685). */
    fun text(mils: Double): String = Math.round(mils).toInt().mod(TURN.toInt()).toString().padStart(4, '0')

    /**
     * Cirkulärt medelvärde av vinklarna (via sinus- och cosinussummorna, korrekt runt
     * 0/6400-gränsen) och standardavvikelsen i mil. Kräver minst en mätning.
     */
    fun mean(samples: List<Double>): Pair<Double, Double> {
        require(samples.isNotEmpty())
        var sinSum = 0.0
        var cosSum = 0.0
        for (mils in samples) {
            val rad = toRadians(mils)
            sinSum += sin(rad)
            cosSum += cos(rad)
        }
        val mean = fromRadians(atan2(sinSum, cosSum))
        // Standardavvikelsen: kortaste-båge-differensen från medlet i mil
        // (samma korrekt-runt-varvet-logik som [diff]).
        val variance = samples.sumOf { val d = diff(it, mean); d * d } / samples.size
        return mean to Math.sqrt(variance)
    }

    /**
     * Rutnätsbäringen från [from] till [to] i UTM-zon [zone], i mil.
     */
    fun gridBearing(from: LatLon, to: LatLon, zone: Int): Double {
        val (e1, n1) = Utm.forward(from.lat, from.lon, zone)
        val (e2, n2) = Utm.forward(to.lat, to.lon, zone)
        // Passing easting first to atan2 makes 0 grid north, with angles growing clockwise.
        return fromRadians(atan2(e2 - e1, n2 - n1))
    }

    /**
     * Magnetisk riktning → rutnätsriktning i mil: lägg till deklinationen och sedan rutnätets
     * bäring mot sann nord vid [at] (mätt mot en punkt 0.01° norrut).
     */
    fun magneticToGrid(magneticDeg: Double, declinationDeg: Double, at: LatLon, zone: Int): Double {
        val trueNorthOnGrid = gridBearing(at, LatLon(at.lat + 0.01, at.lon), zone)
        // The sum can exceed a turn, so it is wrapped back into [0, 6400).
        return (fromDegrees(magneticDeg + declinationDeg) + trueNorthOnGrid).mod(TURN)
    }
}
