package se.torrorex.karta.geo

/**
 * Splits points into batches for QR codes. The first line of each batch is:
 *
 *   `UPK ID index/total`
 *
 * Every following line is one point: an MGRS coordinate followed by a space and the
 * point name.
 */
object UpkQr {
    const val PREFIX = "UPK"
    const val MAX_POINTS = 25
    const val MAX_CHARS = 900

    private const val ID_CHARS = "0123456789ABCDEFGHJKLMNPQRSTUVWXYZ"

    fun encode(
        points: List<Waypoint>,
        id: String = newId(),
        maxPoints: Int = MAX_POINTS,
        prefix: String = PREFIX,
    ): List<String> {
        // Points whose MGRS encoding fails are left out, and whitespace in names is collapsed so a
        // name never breaks the one-line-per-point format.
        val lines = points.mapNotNull { waypoint ->
            val mgrs = runCatching { Mgrs.encode(waypoint.position.lat, waypoint.position.lon, 5) }.getOrNull()
                ?: return@mapNotNull null
            "$mgrs ${waypoint.name.replace(Regex("\\s+"), " ").trim()}"
        }

        // Split on point AND character limit, so that long names never make a batch too large.
        val chunks = mutableListOf<List<String>>()
        var current = mutableListOf<String>()
        var chars = 0
        for (line in lines) {
            // A batch is only cut when it already holds a line, so a single line over MAX_CHARS
            // still gets its own batch instead of looping or being lost.
            val wouldOverflow = current.isNotEmpty() &&
                (current.size >= maxPoints.coerceAtLeast(1) || chars + line.length > MAX_CHARS)
            if (wouldOverflow) {
                chunks.add(current)
                current = mutableListOf()
                chars = 0
            }
            current.add(line)
            // The +1 counts the newline that joins this line to the next.
            chars += line.length + 1
        }
        // Empty input still yields one header-only batch, "1/1".
        if (current.isNotEmpty() || chunks.isEmpty()) chunks.add(current)

        return chunks.mapIndexed { index, chunk ->
            (listOf("$prefix $id ${index + 1}/${chunks.size}") + chunk).joinToString("\n")
        }
    }

    fun parse(text: String, prefix: String = PREFIX): Part? {
        val lines = text.lines().map { it.trim() }.filter { it.isNotEmpty() }
        val header = lines.firstOrNull() ?: return null
        val match = header(prefix).matchEntire(header) ?: return null
        val (id, index, total) = match.destructured
        val partIndex = index.toInt()
        val partTotal = total.toInt()
        // Headers whose index lies outside 1..total are rejected.
        if (partTotal < 1 || partIndex !in 1..partTotal) return null

        val points = lines.drop(1).mapNotNull { line ->
            val mgrs = line.substringBefore(' ')
            val pos = runCatching { Mgrs.decode(mgrs) }.getOrNull() ?: return@mapNotNull null
            // A line with no name falls back to its MGRS text as the name.
            val name = line.substringAfter(' ', "").trim().ifEmpty { mgrs }
            Waypoint(name, pos)
        }
        return Part(id, partIndex, partTotal, points)
    }

    private fun header(prefix: String) =
        Regex(Regex.escape(prefix) + """\s+([0-9A-Z]{1,8})\s+(\d{1,3})/(\d{1,3})""")

    /**
     * ID_CHARS has 34 symbols, so four give 34^4 = 1,336,336 possible ids.
     */
    private fun newId(): String = (1..4).map { ID_CHARS.random() }.joinToString("")

    data class Part(
        val id: String,
        val index: Int,
        val total: Int,
        val points: List<Waypoint>,
    )

    class Series {
        var id: String? = null
            private set
        var total: Int = 0
            private set
        private val parts = HashMap<Int, Part>()

        val received: Int get() = parts.size
        val complete: Boolean get() = total > 0 && parts.size == total
        val missing: List<Int> get() = (1..total).filter { it !in parts }
        // Points come in index order, and missing parts add nothing.
        val points: List<Waypoint> get() = (1..total).flatMap { parts[it]?.points.orEmpty() }

        /**
         * Returns true when a new part has been accepted (false = duplicate). A part from another
         * series starts the series over.
         */
        fun add(part: Part): Boolean {
            // A different id or total means a new series, so all earlier parts are dropped.
            if (part.id != id || part.total != total) {
                parts.clear()
                id = part.id
                total = part.total
            }
            // A repeated index replaces the stored part but still returns false.
            return parts.put(part.index, part) == null
        }
    }
}
