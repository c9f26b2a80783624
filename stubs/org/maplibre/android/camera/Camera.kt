// Stand-in for MapLibre's native map renderer (see README): only what Karta calls.
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng

class CameraPosition(val target: LatLng, val zoom: Double)

/** A move to [target], at [zoom] or, when null, at the current zoom. */
class CameraUpdate internal constructor(private val target: LatLng, private val zoom: Double?) {
    fun getCameraPosition(from: CameraPosition): CameraPosition = CameraPosition(target, zoom ?: from.zoom)
}

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLng(target: LatLng) = CameraUpdate(target, null)

    @JvmStatic
    fun newLatLngZoom(target: LatLng, zoom: Double) = CameraUpdate(target, zoom)
}
