package se.torrorex.karta

import java.util.Comparator

class CatalogEntryComparator<T> : Comparator<T> {
    /**
     * False sorts before true, so the sverige-oversikt entry comes first.
     */
    override fun compare(a: T, b: T): Int = compareValues((a as CatalogEntry).id != "sverige-oversikt", (b as CatalogEntry).id != "sverige-oversikt")
}
