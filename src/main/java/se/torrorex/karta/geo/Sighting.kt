package se.torrorex.karta.geo

/**
 * A single bearing sighting: a target at a known position and the bearing to it
 * as taken from the observer. The distance enters the uncertainty at resection,
 * not here.
 */
data class Sighting(
    val target: LatLon,
    /** The target's bearing from the observer, in mils. */
    val mils: Double,
    /** Uncertainty in the bearing from this observer, in mils standard deviation. */
    val sigmaMils: Double,
)
