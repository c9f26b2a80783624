// Stand-in for MapLibre's native map renderer (see README): only what Karta calls. A layer keeps
// its properties by their style-spec names, and its filter.
package org.maplibre.android.style.layers

import org.maplibre.android.style.expressions.Expression

class PropertyValue<T>(val name: String, val value: T)

abstract class Layer(val id: String, val sourceId: String) {
    val properties = HashMap<String, Any?>()
    var filter: Expression? = null
        private set

    /**
     * Unlike MapLibre, which hands each value to its native renderer, this stub only stores it in
     * properties under its style-spec name, checking nothing, and a later value for the same name
     * replaces the earlier one.
     */
    fun setProperties(vararg values: PropertyValue<*>) {
        for (v in values) properties[v.name] = v.value
    }

    fun withProperties(vararg values: PropertyValue<*>) = apply { setProperties(*values) }
    fun withFilter(e: Expression) = apply { filter = e }
}

class RasterLayer(id: String, sourceId: String) : Layer(id, sourceId)
class FillLayer(id: String, sourceId: String) : Layer(id, sourceId)
class LineLayer(id: String, sourceId: String) : Layer(id, sourceId)
class CircleLayer(id: String, sourceId: String) : Layer(id, sourceId)
class SymbolLayer(id: String, sourceId: String) : Layer(id, sourceId)

object PropertyFactory {
    @JvmStatic fun fillColor(v: String) = PropertyValue("fill-color", v)
    @JvmStatic fun fillOpacity(v: Float) = PropertyValue("fill-opacity", v)
    @JvmStatic fun lineColor(v: String) = PropertyValue("line-color", v)
    @JvmStatic fun lineWidth(v: Float) = PropertyValue("line-width", v)
    @JvmStatic fun lineDasharray(v: Array<Float>) = PropertyValue("line-dasharray", v)
    @JvmStatic fun circleRadius(v: Float) = PropertyValue("circle-radius", v)
    @JvmStatic fun circleColor(v: String) = PropertyValue("circle-color", v)
    @JvmStatic fun circleStrokeColor(v: String) = PropertyValue("circle-stroke-color", v)
    @JvmStatic fun circleStrokeWidth(v: Float) = PropertyValue("circle-stroke-width", v)
    @JvmStatic fun iconImage(v: String) = PropertyValue("icon-image", v)
    @JvmStatic fun iconImage(v: Expression) = PropertyValue("icon-image", v)
    @JvmStatic fun iconAnchor(v: String) = PropertyValue("icon-anchor", v)
    @JvmStatic fun iconOffset(v: Array<Float>) = PropertyValue("icon-offset", v)
    @JvmStatic fun iconAllowOverlap(v: Boolean) = PropertyValue("icon-allow-overlap", v)
    @JvmStatic fun iconIgnorePlacement(v: Boolean) = PropertyValue("icon-ignore-placement", v)
}
