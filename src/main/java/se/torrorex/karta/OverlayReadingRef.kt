package se.torrorex.karta

import kotlin.Unit

/**
 * The bound receiver must be a MainActivity, or invoke throws ClassCastException.
 */
internal class OverlayReadingRef(private val receiver: Any?) : Function1<Compass.Reading, Unit> {
    override fun invoke(reading: Compass.Reading) {
        (receiver as MainActivity).onOverlayReading(reading)
    }
}
