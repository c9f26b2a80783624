package se.torrorex.karta.geo

/** En kartas projektion: lat/lon ↔ vykoordinat + lokal upplösning. */
interface MapProjection {
    /**
     * fromView undoes toView; view coordinates are carried in a LatLon as well.
     */
    fun toView(point: LatLon): LatLon
    fun fromView(point: LatLon): LatLon

    /**
     * Meter per världsenhet vid latituden [viewLat].
     */
    fun metersPerWorld(viewLat: Double): Double
}
