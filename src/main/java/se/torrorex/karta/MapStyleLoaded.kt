/*
 * Holds the activity, the map and the sorted map list while MapLibre loads a style, then hands
 * them with the loaded style to MainActivity.handleStyleLoaded, which builds the grid and places
 * the camera.
 */
package se.torrorex.karta

import java.io.File
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style
import se.torrorex.karta.MainActivity.MapInfo

class MapStyleLoaded(val activity: MainActivity, val map: MapLibreMap, val firstMap: Pair<File, MapInfo>, val maps: List<Pair<File, MapInfo>>, val details: List<GridLayer.Box>, val swerefCoords: Boolean, val file: File, val index: Int) : Style.OnStyleLoaded {
    override fun onStyleLoaded(style: Style) {
        // Passes the captured values and the loaded style on to handleStyleLoaded.
        MainActivity.handleStyleLoaded(activity, map, firstMap, maps, details, swerefCoords, file, index, style)
    }
}
