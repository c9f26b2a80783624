// Stand-in for MapLibre's native map renderer (see README): only what Karta calls.
package org.maplibre.android.geometry

data class LatLng(val latitude: Double, val longitude: Double)

class LatLngBounds(val latitudeNorth: Double, val longitudeEast: Double,
                   val latitudeSouth: Double, val longitudeWest: Double) {
    val center: LatLng get() = LatLng((latitudeNorth + latitudeSouth) / 2, (longitudeEast + longitudeWest) / 2)

    fun contains(p: LatLng): Boolean =
        p.latitude in latitudeSouth..latitudeNorth && p.longitude in longitudeWest..longitudeEast
}

class VisibleRegion(val latLngBounds: LatLngBounds)
