package se.torrorex.karta

/** Hands each compass reading on to [MainActivity.onOverlayReading]. */
internal class OverlayReadingRef(private val activity: MainActivity) : Function1<Compass.Reading, Unit> {
    override fun invoke(reading: Compass.Reading) {
        activity.onOverlayReading(reading)
    }
}
