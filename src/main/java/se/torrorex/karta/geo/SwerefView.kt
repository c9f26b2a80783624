package se.torrorex.karta.geo

import kotlin.math.atan
import kotlin.math.ln
import kotlin.math.sinh
import kotlin.math.tan

/**
 * "Projection" that lays the SWEREF 99 TM plane out in web mercator (EPSG:3857)
 * view coordinates, so that a mercator map view displays the plane grid.
 */
object SwerefView : MapProjection {
    /** Plane easting at the western edge of the view world. */
    const val ORIGIN_EAST = -1_200_000.0

    /** Plane northing at the northern edge of the view world. */
    const val ORIGIN_NORTH = 8_500_000.0

    /**
     * 2^22 m, the side of the square plane mapped onto the whole view world.
     */
    const val WORLD_METERS = 4_194_304.0

    override fun toView(point: LatLon): LatLon = planeToView(Sweref.forward(point))
    override fun fromView(point: LatLon): LatLon = Sweref.inverse(viewToPlane(point))

    // The view latitude does not change the scale of the plane.
    override fun metersPerWorld(viewLat: Double): Double = WORLD_METERS

    /** Maps a SWEREF plane position to view coordinates. */
    fun planeToView(p: EastNorth): LatLon {
        // x and y are fractions from the top-left corner, fed into inverse web mercator. East
        // 500000 gives x≈0.405, so lon≈−34.1.
        val x = (p.east - ORIGIN_EAST) / WORLD_METERS
        val y = (ORIGIN_NORTH - p.north) / WORLD_METERS
        return LatLon(
            lat = Math.toDegrees(atan(sinh((1.0 - 2.0 * y) * Math.PI))),
            lon = 360.0 * x - 180.0,
        )
    }

    fun viewToPlane(v: LatLon): EastNorth {
        val x = (v.lon + 180.0) / 360.0
        val latRad = Math.toRadians(v.lat)
        // Forward mercator, the inverse of planeToView.
        val y = 0.5 * (1.0 - ln(tan(latRad / 2.0 + Math.PI / 4.0)) / Math.PI)
        return EastNorth(
            east = x * WORLD_METERS + ORIGIN_EAST,
            north = ORIGIN_NORTH - y * WORLD_METERS,
        )
    }
}
