package se.torrorex.karta

/** Hands each compass reading on to [MainActivity.onLineReading]. */
internal class LineCompassReadingRef(private val activity: MainActivity) : Function1<Compass.Reading, Unit> {
    override fun invoke(reading: Compass.Reading) {
        activity.onLineReading(reading)
    }
}
