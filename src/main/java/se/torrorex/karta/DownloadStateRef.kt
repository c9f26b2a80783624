package se.torrorex.karta

/** Hands each download state on to [MainActivity.onDownloadState]. */
internal class DownloadStateRef(private val activity: MainActivity) : Function1<Downloads.State, Unit> {
    override fun invoke(state: Downloads.State) {
        activity.onDownloadState(state)
    }
}
