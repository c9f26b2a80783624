/*
 * Writes SQLite files into the app's files directory in the shape the app reads, and reaches into
 * a started MainActivity for its map, menu, views and GeoJSON features. start and map both drain
 * the main looper, so callers see all queued work finished; features goes through map and reads
 * the source's current data.
 */
package se.torrorex.karta

import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import android.view.View
import android.view.ViewGroup
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu

/** Test helpers: map and elevation files as a user would have them, and the started app. */
object TestFiles {
    /**
     * Resolved on every call from the current Robolectric application, so it always points at the
     * running test's directory.
     */
    val filesDir: File get() = RuntimeEnvironment.getApplication().filesDir

    /** An mbtiles file in the maps folder with the given metadata (null values left out). */
    fun mbtiles(name: String, type: String?, bounds: String?, crs: String? = null, dir: File = filesDir): File {
        val f = File(dir, "maps/$name").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(f, null).use { db ->
            db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)")
            db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)")
            // Only non-null values get a row, so a null type, bounds or crs leaves that key out
            // entirely.
            for ((k, v) in listOf("type" to type, "bounds" to bounds, "crs" to crs)) {
                if (v != null) db.execSQL("INSERT INTO metadata VALUES (?, ?)", arrayOf(k, v))
            }
        }
        return f
    }

    /** An elevation grid in SWEREF 99 TM: [values] row by row, row 0 northmost. */
    fun elevation(name: String, e0: Double, n1: Double, cell: Double, cols: Int, values: FloatArray,
                  nodata: Float = -9999f, blobFloats: Int = values.size): File {
        val f = File(filesDir, "elevation/$name").apply { parentFile!!.mkdirs() }
        // blobFloats lets the blob hold fewer floats than the grid needs; each float takes 4
        // bytes, stored little-endian.
        val blob = ByteBuffer.allocate(blobFloats * 4).order(ByteOrder.LITTLE_ENDIAN)
        values.take(blobFloats).forEach { blob.putFloat(it) }
        SQLiteDatabase.openOrCreateDatabase(f, null).use { db ->
            db.execSQL("CREATE TABLE elevation (e0 REAL, n1 REAL, cell REAL, cols INTEGER, rows INTEGER, nodata REAL, data BLOB)")
            // rows is values.size / cols in integer division; for example 4 values in 2 columns
            // make 2 rows.
            db.execSQL("INSERT INTO elevation VALUES (?, ?, ?, ?, ?, ?, ?)",
                arrayOf(e0, n1, cell, cols, values.size / cols, nodata, blob.array()))
        }
        return f
    }

    /**
     * setup() takes the activity through create, start and resume, and idle() then runs what those
     * steps queued.
     */
    fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun map(activity: MainActivity): MapLibreMap {
        var map: MapLibreMap? = null
        // The callback is only delivered through the looper, so idle() must run before map is
        // read; map!! fails if it never arrived.
        activity.findViewById<MapView>(R.id.mapView).getMapAsync { map = it }
        idle()
        return map!!
    }

    /** Picks [title] from the map screen's menu on btnMap. */
    fun menu(activity: MainActivity, title: Int) {
        activity.findViewById<View>(R.id.btnMap).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // The listener is called directly with the item found by its title id, as if the user had
        // tapped it.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(title))
        idle()
    }

    fun moveTo(activity: MainActivity, lat: Double, lon: Double) =
        map(activity).moveCamera(CameraUpdateFactory.newLatLng(LatLng(lat, lon)))

    /** The views of [type] under [v], depth first. */
    fun <T : View> find(v: View, type: Class<T>): List<T> =
        (if (type.isInstance(v)) listOf(type.cast(v)) else emptyList()) +
            ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { find(g.getChildAt(it), type) } } ?: emptyList())

    /**
     * Gives an empty list when the source has no data yet; the cast fails if the source is not
     * GeoJSON.
     */
    fun features(activity: MainActivity, source: String): List<Feature> =
        (map(activity).style!!.getSource(source) as GeoJsonSource).data?.features().orEmpty()
}
