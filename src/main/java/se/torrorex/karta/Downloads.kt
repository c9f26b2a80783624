package se.torrorex.karta

import android.os.Handler
import android.os.Looper
import java.io.File

/** Läget just nu för kö-hämtningen. */
object Downloads {

    sealed class State {
        object Idle : State()
        class Running(val name: String, val bytes: Long, val total: Long, val queued: Int,
                      val retrying: Boolean = false) : State()
        class Done(val name: String, val file: File) : State()
        class Failed(val name: String, val message: String?, val revoked: Boolean = false) : State()
        class AppReady(val file: File) : State()
    }

    /** Paketen som kön hämtar just nu. */
    @Volatile
    var pending: Set<String> = emptySet()
        internal set

    /** true medan kön har paket kvar att hämta. */
    val running: Boolean get() = pending.isNotEmpty()

    const val APP = "app"

    /** Senaste läget. */
    @Volatile
    var state: State = State.Idle
        private set

    private var listener: ((State) -> Unit)? = null
    private val main = Handler(Looper.getMainLooper())

    /** Kan anropas från vilken tråd som helst; lyssnaren anropas alltid på
     *  huvudtråden. */
    fun set(s: State) {
        state = s
        // Posting keeps listener calls on the main thread and in order. The listener is read when
        // the post runs, so one removed before then is skipped.
        main.post { listener?.invoke(s) }
    }

    /** Sätter lyssnaren (null tar bort den) och ger den direkt det senaste läget. */
    fun observe(l: ((State) -> Unit)?) {
        listener = l
        // Called directly on the caller's thread, not posted.
        l?.invoke(state)
    }

    /** Återställer till Idle om {s} fortfarande är det aktuella läget. */
    fun acknowledge(s: State) { if (state === s) state = State.Idle }
}
