package se.torrorex.karta.geo

/** A named point. Pure position data: no UI state. */
data class Waypoint(val name: String, val position: LatLon)
