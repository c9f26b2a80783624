// Stand-in for MapLibre's native map renderer (see README): only what Karta calls. A source keeps
// the data it was last given.
package org.maplibre.android.style.sources

import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection

abstract class Source(val id: String)

class RasterSource(id: String, val uri: String) : Source(id)

class GeoJsonSource(id: String) : Source(id) {
    /** The last GeoJSON given, or null before any. */
    var data: FeatureCollection? = null
        private set

    fun setGeoJson(features: FeatureCollection) { data = features }
    fun setGeoJson(feature: Feature) { data = FeatureCollection.fromFeature(feature) }
}
