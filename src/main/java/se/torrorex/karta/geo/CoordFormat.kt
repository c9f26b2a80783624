/*
 * Maps each coordinate format to a text key; of returns null for any unmatched key.
 */
package se.torrorex.karta.geo

enum class CoordFormat(val key: String) {
    MGRS("mgrs"), SWEREF("sweref"), WGS84("wgs84");

    companion object {
        fun of(key: String): CoordFormat? = entries.firstOrNull { it.key == key }
    }
}
