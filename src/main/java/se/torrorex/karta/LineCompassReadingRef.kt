package se.torrorex.karta

import kotlin.Unit

/**
 * The bound receiver must be a MainActivity, or invoke throws ClassCastException.
 */
internal class LineCompassReadingRef(private val receiver: Any?) : Function1<Compass.Reading, Unit> {
    override fun invoke(reading: Compass.Reading) {
        (receiver as MainActivity).onLineReading(reading)
    }
}
