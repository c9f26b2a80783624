// Stand-in for MapLibre's native map renderer (see README): only what Karta calls. It draws
// nothing; it keeps the style, sources, layers, images and camera it is given, and works out the
// visible region from the camera and the view's size as a 512-px-tile Web Mercator map.
package org.maplibre.android.maps

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.util.AttributeSet
import android.widget.FrameLayout
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sinh
import kotlin.math.tan
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.geometry.VisibleRegion
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.sources.Source

fun interface OnMapReadyCallback {
    fun onMapReady(map: MapLibreMap)
}

class MapView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private val map = MapLibreMap(this)

    /** Like the real view, the callback comes later, on the main thread. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        post { callback.onMapReady(map) }
    }

    fun onCreate(savedInstanceState: Bundle?) {}
    fun onStart() {}
    fun onStop() {}
    fun onDestroy() {}
}

class MapLibreMap internal constructor(private val view: MapView) {
    fun interface OnCameraIdleListener {
        fun onCameraIdle()
    }

    var style: Style? = null
        private set
    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 0.0)
        private set
    val projection = Projection(this, view)
    private val idleListeners = ArrayList<OnCameraIdleListener>()

    /** The style is loaded later, on the main thread, as a real style would be. */
    fun setStyle(builder: Style.Builder, callback: Style.OnStyleLoaded) {
        val s = Style(builder)
        style = s
        view.post { if (style === s) callback.onStyleLoaded(s) }
    }

    fun moveCamera(update: CameraUpdate) {
        cameraPosition = update.getCameraPosition(cameraPosition)
        idleListeners.toList().forEach { it.onCameraIdle() }
    }

    fun addOnCameraIdleListener(listener: OnCameraIdleListener) {
        idleListeners += listener
    }
}

class Projection internal constructor(private val map: MapLibreMap, private val view: MapView) {
    /** The camera's view of a world 512 × 2^zoom dp wide, with the view's size in dp. */
    val visibleRegion: VisibleRegion
        get() {
            val camera = map.cameraPosition
            val world = 512.0 * 2.0.pow(camera.zoom)
            val density = view.resources.displayMetrics.density
            val halfW = view.width / density / 2 / world
            val halfH = view.height / density / 2 / world
            val x = (camera.target.longitude + 180) / 360
            val y = (1 - ln(tan(PI / 4 + Math.toRadians(camera.target.latitude) / 2)) / PI) / 2
            fun lat(y: Double) = Math.toDegrees(atan(sinh(PI * (1 - 2 * y))))
            return VisibleRegion(LatLngBounds(lat(y - halfH), (x + halfW) * 360 - 180,
                lat(y + halfH), (x - halfW) * 360 - 180))
        }
}

class Style internal constructor(builder: Builder) {
    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }

    class Builder {
        internal val sources = ArrayList<Source>()
        internal val layers = ArrayList<Layer>()

        fun withSource(source: Source) = apply { sources += source }
        fun withLayer(layer: Layer) = apply { layers += layer }
    }

    val sources = ArrayList(builder.sources)
    val layers = ArrayList(builder.layers)
    val images = HashMap<String, Bitmap>()

    fun addSource(source: Source) { sources += source }
    fun addLayer(layer: Layer) { layers += layer }
    fun addImage(name: String, image: Bitmap) { images[name] = image }
    fun getSource(id: String): Source? = sources.firstOrNull { it.id == id }
    fun getLayer(id: String): Layer? = layers.firstOrNull { it.id == id }
}
