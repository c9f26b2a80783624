package se.torrorex.karta

import java.io.File
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style

class ExternalLambda93(val activity: MainActivity, val map: MapLibreMap, val pair: Pair<*, *>, val firstList: List<*>, val secondList: List<*>, val flag: Boolean, val file: File, val index: Int) : Style.OnStyleLoaded {
    override fun onStyleLoaded(style: Style) {
        // Passes the captured values and the loaded style on to handleStyleLoaded93.
        MainActivity.handleStyleLoaded93(activity, map, pair, firstList, secondList, flag, file, index, style)
    }
}
