package se.torrorex.karta

import java.util.Comparator

class LoadMapDescendingComparator<T> : Comparator<T> {
    /**
     * Comparing b to a reverses the order, so larger overview values come first.
     */
    override fun compare(a: T, b: T): Int = compareValues(((b as Pair<*, *>).second as MainActivity.MapInfo).overview, ((a as Pair<*, *>).second as MainActivity.MapInfo).overview)
}
