package se.torrorex.karta

import kotlin.Unit

/**
 * The bound receiver must be a MainActivity, or invoke throws ClassCastException.
 */
internal class DownloadStateRef(private val receiver: Any?) : Function1<Downloads.State, Unit> {
    override fun invoke(state: Downloads.State) {
        (receiver as MainActivity).onDownloadState(state)
    }
}
