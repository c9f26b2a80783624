// Stand-in for MapLibre's native map renderer (see README): only what Karta calls. An expression
// is kept as its operator and arguments.
package org.maplibre.android.style.expressions

class Expression(val operator: String, vararg val arguments: Any) {
    companion object {
        @JvmStatic
        fun get(key: String) = Expression("get", key)

        @JvmStatic
        fun eq(a: Expression, b: Any) = Expression("==", a, b)
    }
}
