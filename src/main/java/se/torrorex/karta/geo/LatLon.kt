package se.torrorex.karta.geo

/** En position i WGS84: [lat] och [lon] i decimalgrader. Bär även vykoordinater (se [MapProjection]). */
data class LatLon(val lat: Double, val lon: Double)
