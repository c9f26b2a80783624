package se.torrorex.karta.geo

import kotlin.math.cos

/** The Web Mercator view; view coordinates are plain WGS84. */
object WebMercatorView : MapProjection {
    override fun toView(point: LatLon): LatLon = point

    override fun fromView(point: LatLon): LatLon = point

    /**
     * World width in metres at this latitude; at 60° it is half the equatorial value.
     */
    override fun metersPerWorld(viewLat: Double): Double =
        cos(Math.toRadians(viewLat)) * 40_075_016.686
}
