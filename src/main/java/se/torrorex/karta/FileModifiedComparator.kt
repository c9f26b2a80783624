/*
 * Orders files by last-modified time, oldest first.
 */
package se.torrorex.karta

import java.io.File

class FileModifiedComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int = compareValues(a.lastModified(), b.lastModified())
}
