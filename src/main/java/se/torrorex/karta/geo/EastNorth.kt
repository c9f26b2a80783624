package se.torrorex.karta.geo

/** En punkt i SWEREF 99 TM: [east] och [north] i metrar. */
data class EastNorth(val east: Double, val north: Double)
