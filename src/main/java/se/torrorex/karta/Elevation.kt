/*
 * Supplies terrain height at a geographic point from SQLite grid files. load reads each file into
 * a Grid and skips any file it cannot open or whose table or blob does not fit. at projects the
 * point to SWEREF 99 TM east/north and asks the grids in list order. Each Grid stores row-major
 * floats with values at cell centres and row 0 at the north edge, and it interpolates bilinearly.
 */
package se.torrorex.karta

import android.database.sqlite.SQLiteDatabase
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import se.torrorex.karta.geo.LatLon
import se.torrorex.karta.geo.Sweref

/** Höjddata ur SQLite-filer med en tabell {elevation}. Varje fil är ett
 *  rutnät i SWEREF 99 TM som interpoleras bilinjärt. Utan data blir
 *  höjden null. */
class Elevation private constructor(private val grids: List<Grid>) {

    val isEmpty get() = grids.isEmpty()

    /** Höjden i {point}, eller null utanför allt höjddata eller där data saknas. */
    fun at(point: LatLon): Double? {
        if (grids.isEmpty()) return null
        val p = Sweref.forward(point)
        // The first grid that yields a value wins, so where files overlap, the earlier file in the
        // list takes precedence.
        for (g in grids) g.at(p.east, p.north)?.let { return it }
        return null
    }

    private class Grid(val e0: Double, val n1: Double, val cell: Double,
                       val cols: Int, val rows: Int, val nodata: Float,
                       val data: FloatArray) {
        fun at(e: Double, n: Double): Double? {
            val x = (e - e0) / cell - 0.5      // cellpunkten sitter i cellens mitt
            val y = (n1 - n) / cell - 0.5      // rad 0 är den nordligaste
            // Accepts the grid's full extent, which reaches half a cell beyond the outer centres;
            // for example, e0=0, cell=10 and cols=3 give x from -0.5 at e=0 to 2.5 at e=30.
            if (x < -0.5 || y < -0.5 || x > cols - 0.5 || y > rows - 0.5) return null
            val xc = x.coerceIn(0.0, cols - 1.0)
            val yc = y.coerceIn(0.0, rows - 1.0)
            // Capping at cols-2 keeps x1 inside the grid, and the clamping above repeats the edge
            // value for points beyond the outer centres.
            val x0 = Math.min(xc.toInt(), cols - 2).coerceAtLeast(0)
            val y0 = Math.min(yc.toInt(), rows - 2).coerceAtLeast(0)
            val x1 = Math.min(x0 + 1, cols - 1)
            val y1 = Math.min(y0 + 1, rows - 1)
            val fx = xc - x0
            val fy = yc - y0
            // One missing corner makes the whole result null.
            val z00 = value(x0, y0) ?: return null
            val z10 = value(x1, y0) ?: return null
            val z01 = value(x0, y1) ?: return null
            val z11 = value(x1, y1) ?: return null
            // For example, corners 10, 20, 30 and 40 with fx=fy=0.5 give 15*0.5 + 35*0.5 = 25.
            return (z00 * (1 - fx) + z10 * fx) * (1 - fy) + (z01 * (1 - fx) + z11 * fx) * fy
        }

        private fun value(x: Int, y: Int): Double? {
            val v = data[y * cols + x]
            // The NaN test is separate because NaN never equals anything, including a NaN nodata.
            return if (v == nodata || v.isNaN()) null else v.toDouble()
        }
    }

    companion object {
        val NONE = Elevation(emptyList())

        /** Tyst: en fil som inte går att läsa hoppas över. */
        fun load(files: List<File>): Elevation =
            Elevation(files.mapNotNull(::read))

        private fun read(file: File): Grid? = try {
            SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY)
                .use { db ->
                    db.rawQuery("SELECT 1 FROM sqlite_master WHERE type = 'table' " +
                        "AND name = 'elevation'", null).use { if (!it.moveToFirst()) return null }
                    db.rawQuery("SELECT e0, n1, cell, cols, rows, nodata, data " +
                        "FROM elevation", null).use { c ->
                        if (!c.moveToFirst()) return null
                        val cols = c.getInt(3)
                        val rows = c.getInt(4)
                        val blob = c.getBlob(6)
                        // Four bytes per float, so a blob of any other size is rejected.
                        if (blob.size != cols * rows * 4) return null
                        val floats = FloatArray(cols * rows)
                        ByteBuffer.wrap(blob).order(ByteOrder.LITTLE_ENDIAN)
                            .asFloatBuffer().get(floats)
                        Grid(c.getDouble(0), c.getDouble(1), c.getDouble(2),
                            cols, rows, c.getFloat(5), floats)
                    }
                }
        } catch (e: Exception) { null }
    }
}
