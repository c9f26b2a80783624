/*
 * Sorts the entry with id "sverige-oversikt" first; all others tie.
 */
package se.torrorex.karta

class CatalogEntryComparator : Comparator<CatalogEntry> {
    override fun compare(a: CatalogEntry, b: CatalogEntry): Int = compareValues(a.id != "sverige-oversikt", b.id != "sverige-oversikt")
}
