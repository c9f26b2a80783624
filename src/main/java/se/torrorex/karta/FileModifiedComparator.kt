package se.torrorex.karta

import java.io.File
import java.util.Comparator

class FileModifiedComparator<T> : Comparator<T> {
    /**
     * Oldest first. Missing files report 0 and sort earliest.
     */
    override fun compare(a: T, b: T): Int = compareValues((a as File).lastModified(), (b as File).lastModified())
}
