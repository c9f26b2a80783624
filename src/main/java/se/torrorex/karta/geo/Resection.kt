package se.torrorex.karta.geo

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Resection (bakåtinskuren): an estimated observer position from two or more
 * bearing sightings, together with a confidence circle, the bearing residuals
 * and the best angle between any two bearings.
 */
data class Resection(
    val position: LatLon,
    /** The confidence circle radius in meters (~95 %). */
    val radiusMeters: Double,
    /** Bearing residual in mils per sighting (observed minus computed). */
    val residualsMils: List<Double>,
    /**
     * Indices of sightings whose residual exceeds 1600 mils: the target
     * appears behind the estimated position.
     */
    val behind: List<Int>,
    /** The largest angle between any pair of bearings, folded into 0–1600 mils. */
    val bestAngleMils: Double,
) {
    companion object {
        /** Weak intersection angle: 267 mils ≈ 15°. */
        const val WEAK_ANGLE_MILS = 267.0

        /**
         * Solves the resection in a local metric plane (UTM, in the zone of the
         * first target). Weighted least squares, iteratively re-weighted by
         * distance: the closer targets weigh more — see [Sighting.sigmaMils].
         */
        fun solve(sightings: List<Sighting>): Resection? {
            // Fewer than two bearing lines cannot intersect, so there is no position.
            if (sightings.size < 2) return null
            // Every target is projected into this one zone, even one that lies in a neighbouring
            // zone.
            val zone = Utm.zoneFor(sightings.first().target.lat, sightings.first().target.lon)

            val points = sightings.map { Utm.forward(it.target.lat, it.target.lon, zone) }
            // For a point P the bearing is atan2(Pe−E, Pn−N); the line through P
            // along that bearing is then linear in (E,N):
            // Pe·cos(ang)−Pn·sin(ang) = E·cos(ang)−N·sin(ang)
            val normals = sightings.map { s ->
                val ang = Mils.toRadians(s.mils)
                // Line normal (cos, −sin); dotted with the target point it gives the right-hand
                // side of the line equation above.
                cos(ang) to -sin(ang)
            }
            // A 1-mil floor keeps a zero sigma from making the weight infinite.
            val sigmas = sightings.map { Mils.toRadians(it.sigmaMils.coerceAtLeast(1.0)) }

            var x = 0.0
            var y = 0.0
            var weights = List(sightings.size) { 1.0 }
            var covariance: DoubleArray? = null
            // Each pass solves with the current weights, then re-weights by distance to the new
            // estimate. The first pass uses unit weights.
            repeat(4) {
                var a11 = 0.0; var a12 = 0.0; var a22 = 0.0
                var b1 = 0.0; var b2 = 0.0
                sightings.indices.forEach { i ->
                    val (nx, ny) = normals[i]
                    // σ (radians) times distance is the cross-track error in meters, so w =
                    // 1/(σ·d)².
                    val w = 1.0 / (sigmas[i] * sigmas[i] * weights[i] * weights[i])
                    val rhs = points[i].first * nx + points[i].second * ny
                    a11 += w * nx * nx; a12 += w * nx * ny; a22 += w * ny * ny
                    b1 += w * nx * rhs; b2 += w * ny * rhs
                }
                val det = a11 * a22 - a12 * a12
                // A relative test against a11·a22 rejects near-parallel bearings. The 1e-300 floor
                // keeps a zero product from zeroing the threshold.
                if (abs(det) < (a11 * a22).coerceAtLeast(1e-300) * 1e-12) return null
                x = (a22 * b1 - a12 * b2) / det
                y = (a11 * b2 - a12 * b1) / det
                // Inverse of the normal matrix, stored as [c11, c12, c22].
                covariance = doubleArrayOf(a22 / det, -a12 / det, a11 / det)
                // A 10 m floor keeps a target at the estimate from getting a zero distance.
                weights = points.map { (pe, pn) ->
                    hypot(pe - x, pn - y).coerceAtLeast(10.0)
                }
            }
            // Set on every pass, so non-null here.
            val cov = checkNotNull(covariance)

            // Observed minus computed bearing, in mils.
            val residuals = sightings.indices.map { i ->
                val computed = Mils.fromRadians(atan2(points[i].first - x, points[i].second - y))
                Mils.diff(sightings[i].mils, computed)
            }
            // A residual beyond 1600 mils means the target lies behind the position.
            val behind = sightings.indices.filter { abs(residuals[it]) > 1600.0 }

            // ~95 % circle: the largest covariance eigenvalue scaled by the
            // dispersion factor σ̂² (never below 1), times 2.45, the 95 % scaling
            // factor for a 2D normal distribution.
            var dispersion = 1.0
            // Two sightings fit the two unknowns exactly, leaving no redundancy to estimate
            // dispersion from.
            if (sightings.size > 2) {
                var chi2 = 0.0
                for (i in sightings.indices) {
                    val r = Mils.toRadians(residuals[i]) / sigmas[i]
                    chi2 += r * r
                }
                dispersion = (chi2 / (sightings.size - 2)).coerceAtLeast(1.0)
            }
            val half = (cov[0] + cov[2]) / 2
            val spread = (cov[0] - cov[2]) / 2
            // Larger eigenvalue of the symmetric 2×2 covariance matrix.
            val largestEigenvalue = half + sqrt(spread * spread + cov[1] * cov[1])
            val radius = sqrt(largestEigenvalue * dispersion) * 2.45

            var bestAngle = 0.0
            for (i in sightings.indices) {
                for (j in i + 1 until sightings.size) {
                    var d = abs(Mils.diff(sightings[i].mils, sightings[j].mils))
                    // Bearings 3200 mils apart lie on the same line, so a 2000-mil difference
                    // counts as 1200.
                    if (d > 1600.0) d = 3200 - d
                    if (d > bestAngle) bestAngle = d
                }
            }

            return Resection(
                position = Utm.inverse(x, y, zone),
                radiusMeters = radius,
                residualsMils = residuals,
                behind = behind,
                bestAngleMils = bestAngle,
            )
        }
    }
}
