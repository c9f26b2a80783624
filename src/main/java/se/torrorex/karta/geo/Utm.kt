package se.torrorex.karta.geo

import kotlin.math.floor
import org.locationtech.proj4j.CRSFactory
import org.locationtech.proj4j.CoordinateReferenceSystem
import org.locationtech.proj4j.CoordinateTransform
import org.locationtech.proj4j.CoordinateTransformFactory
import org.locationtech.proj4j.ProjCoordinate

/**
 * Conversion between WGS84 and UTM via Proj4j. Transforms are cached per zone.
 */
object Utm {
    private val crsFactory = CRSFactory()
    private val transformFactory = CoordinateTransformFactory()
    private val wgs84: CoordinateReferenceSystem =
        crsFactory.createFromParameters("WGS84", "+proj=longlat +datum=WGS84 +no_defs")

    private val forwardCache = HashMap<Int, CoordinateTransform>()
    private val inverseCache = HashMap<Int, CoordinateTransform>()

    /** WGS84 → (easting, northing) in a given UTM zone. */
    fun forward(lat: Double, lon: Double, zone: Int): Pair<Double, Double> {
        val dst = ProjCoordinate()
        // Proj4j coordinates are x = longitude, y = latitude.
        transform(zone, forward = true).transform(ProjCoordinate(lon, lat), dst)
        return dst.x to dst.y
    }

    /** (easting, northing) in a given UTM zone → WGS84. */
    fun inverse(easting: Double, northing: Double, zone: Int): LatLon {
        val dst = ProjCoordinate()
        transform(zone, forward = false).transform(ProjCoordinate(easting, northing), dst)
        return LatLon(dst.y, dst.x)
    }

    /** The natural UTM zone for the coordinate, with the Norway 32V exception. */
    fun zoneFor(lat: Double, lon: Double): Int {
        // Inside this box, zone 32 is used in place of 31; for example, lat 60, lon 5 gives 32.
        if (lat in 56.0..64.0 && lon in 3.0..12.0) return 32
        // For example, lon 18 gives floor(198 / 6) + 1 = 34.
        return floor((lon + 180.0) / 6.0).toInt() + 1
    }

    private fun transform(zone: Int, forward: Boolean): CoordinateTransform {
        val cache = if (forward) forwardCache else inverseCache
        // Each zone and direction is built once and then reused.
        return cache.getOrPut(zone) {
            val utm = crsFactory.createFromParameters(
                "UTM$zone",
                "+proj=utm +zone=$zone +datum=WGS84 +units=m +no_defs",
            )
            if (forward) transformFactory.createTransform(wgs84, utm)
            else transformFactory.createTransform(utm, wgs84)
        }
    }
}
