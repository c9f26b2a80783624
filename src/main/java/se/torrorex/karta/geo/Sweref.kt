package se.torrorex.karta.geo

import org.locationtech.proj4j.CRSFactory
import org.locationtech.proj4j.CoordinateReferenceSystem
import org.locationtech.proj4j.CoordinateTransform
import org.locationtech.proj4j.CoordinateTransformFactory
import org.locationtech.proj4j.ProjCoordinate

/**
 * Swedish national grid SWEREF 99 TM (EPSG:3006) on the GRS80 ellipsoid,
 * converted to and from WGS84 with proj4j.
 */
object Sweref {
    private val crsFactory = CRSFactory()
    private val transformFactory = CoordinateTransformFactory()

    private val wgs84: CoordinateReferenceSystem =
        crsFactory.createFromParameters("WGS84", "+proj=longlat +datum=WGS84 +no_defs")
    private val sweref: CoordinateReferenceSystem =
        crsFactory.createFromParameters(
            "SWEREF99TM",
            "+proj=tmerc +lat_0=0 +lon_0=15 +k=0.9996 " +
                "+x_0=500000 +y_0=0 +ellps=GRS80 +towgs84=0,0,0,0,0,0,0 +units=m +no_defs",
        )

    /**
     * Built once and reused for every conversion.
     */
    private val toSweref: CoordinateTransform = transformFactory.createTransform(wgs84, sweref)
    private val fromSweref: CoordinateTransform = transformFactory.createTransform(sweref, wgs84)

    /** Transforms a WGS84 position to the SWEREF 99 TM grid. */
    fun forward(point: LatLon): EastNorth {
        val out = ProjCoordinate()
        // proj4j takes X=east (lon), Y=north (lat)
        toSweref.transform(ProjCoordinate(point.lon, point.lat), out)
        return EastNorth(out.x, out.y)
    }

    fun inverse(point: EastNorth): LatLon {
        val out = ProjCoordinate()
        fromSweref.transform(ProjCoordinate(point.east, point.north), out)
        // proj4j returns X=lon, Y=lat; LatLon takes latitude first.
        return LatLon(out.y, out.x)
    }
}
