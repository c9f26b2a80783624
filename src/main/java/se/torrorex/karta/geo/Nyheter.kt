package se.torrorex.karta.geo

/** Ett versionsblock ur en ändringslogg: "[kod] namn" följt av punktrader. */
object Nyheter {

    data class Version(val code: Int, val name: String, val items: List<String>)

    private val HEAD = Regex("""^\[(\d+)]\s*(.*)$""")

    /** Parsar ändringsloggen → versioner, nyast först. Tomma rader och rader som börjar med # hoppas över. */
    fun parse(text: String): List<Version> {
        val out = mutableListOf<Version>()
        var code = -1
        var name = ""
        var items = mutableListOf<String>()
        /**
         * Nothing is stored before the first header, so text without headers gives an empty list.
         */
        fun flush() { if (code >= 0) out += Version(code, name, items) }
        for (raw in text.lineSequence()) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            val head = HEAD.matchEntire(line)
            if (head != null) {
                flush()
                code = head.groupValues[1].toInt(); name = head.groupValues[2].trim()
                // A fresh list is needed because the flushed Version still holds the old one.
                items = mutableListOf()
            } else {
                // An item line before any header throws IllegalArgumentException.
                require(code >= 0) { "punkt före första versionen: $line" }
                items += line
            }
        }
        flush()
        /**
         * The sort is stable, so equal codes keep their file order.
         */
        return out.sortedByDescending { it.code }
    }

    /**
     * Versionerna som ska visas efter en uppdatering: alla med kod i (seen, current],
     * i samma ordning som i [all].
     */
    fun since(all: List<Version>, seen: Int, current: Int): List<Version> =
        all.filter { it.code in (seen + 1)..current }

}
