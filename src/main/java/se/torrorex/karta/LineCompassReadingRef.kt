package se.torrorex.karta

import kotlin.Unit
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The bound receiver must be a MainActivity, or invoke throws ClassCastException.
 */
internal class LineCompassReadingRef(boundReceiver: Any?) : FunctionReferenceImpl(1, boundReceiver, MainActivity::class.java, "onLineReading", "onLineReading(Lse/torrorex/karta/Compass\$Reading;)V", 0), Function1<Compass.Reading, Unit> {
    override fun invoke(reading: Compass.Reading) {
        (receiver as MainActivity).onLineReading(reading)
    }
}
