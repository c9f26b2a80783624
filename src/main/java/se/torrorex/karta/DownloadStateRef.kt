package se.torrorex.karta

import kotlin.Unit
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The bound receiver must be a MainActivity, or invoke throws ClassCastException.
 */
internal class DownloadStateRef(boundReceiver: Any?) : FunctionReferenceImpl(1, boundReceiver, MainActivity::class.java, "onDownloadState", "onDownloadState(Lse/torrorex/karta/Downloads\$State;)V", 0), Function1<Downloads.State, Unit> {
    override fun invoke(state: Downloads.State) {
        (receiver as MainActivity).onDownloadState(state)
    }
}
