// Stand-in for MapLibre's native map renderer (see README): only what Karta calls.
package org.maplibre.android

import android.content.Context

/** The library's entry point; the stand-in needs no set-up. */
class MapLibre private constructor() {
    companion object {
        private val instance = MapLibre()

        @JvmStatic
        fun getInstance(context: Context): MapLibre = instance
    }
}
