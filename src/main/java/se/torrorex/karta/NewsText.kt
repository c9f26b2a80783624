package se.torrorex.karta

import android.content.Context
import android.text.Html
import android.text.Spanned
import se.torrorex.karta.geo.Nyheter

/** App-side news helpers: file access + HTML rendering. The parsing itself is [Nyheter]. */
object NewsText {

    /** All news entries, read from the bundled raw resource `nyheter`. */
    fun all(context: Context): List<Nyheter.Version> =
        context.resources.openRawResource(R.raw.nyheter).bufferedReader().use {
            // use closes the reader and the raw stream even if parsing throws. The whole resource
            // is read into memory first.
            Nyheter.parse(it.readText())
        }

    /** The entries selected by [Nyheter.since] for the last seen version [seen] and the [current] one. */
    fun since(context: Context, seen: Int, current: Int): List<Nyheter.Version> =
        Nyheter.since(all(context), seen, current)

    /** Render entries as HTML (bold version headings when [headings], bullet lines) with an optional header. */
    fun html(versions: List<Nyheter.Version>, headings: Boolean, title: String? = null): Spanned =
        Html.fromHtml(buildString {
            if (title != null) append("<b>").append(esc(title)).append("</b><br><br>")
            // Each bullet already ends in <br>, so the extra <br> between versions leaves one
            // blank line between groups.
            versions.forEachIndexed { i, v ->
                if (i > 0) append("<br>")
                if (headings) append("<b>").append(esc(v.name)).append("</b><br>")
                v.items.forEach { append("• ").append(esc(it)).append("<br>") }
            }
        }, Html.FROM_HTML_MODE_COMPACT)

    /** The [question], a blank line, then the news bullets. */
    fun html(question: String, news: List<String>): Spanned =
        Html.fromHtml(
            esc(question) + "<br><br>" + news.joinToString("") { "• " + esc(it) + "<br>" },
            Html.FROM_HTML_MODE_COMPACT,
        )

    /**
     * Entry text is escaped so that markup in it shows literally. & must be replaced first, or the
     * &lt; and &gt; added here would become &amp;lt; and &amp;gt;.
     */
    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
}
