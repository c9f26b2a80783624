/*
 * Orders file and map-info pairs by overview in descending order, because the arguments to
 * compareValues are swapped.
 */
package se.torrorex.karta

import java.io.File

class LoadMapDescendingComparator : Comparator<Pair<File, MainActivity.MapInfo>> {
    override fun compare(a: Pair<File, MainActivity.MapInfo>, b: Pair<File, MainActivity.MapInfo>): Int =
        compareValues(b.second.overview, a.second.overview)
}
