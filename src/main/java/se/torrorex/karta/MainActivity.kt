/*
 * Runs the map screen. It loads every readable mbtiles file from the app's maps folder into one
 * MapLibre style. Once that style has loaded, it builds a GridLayer that draws the grid, the
 * crosshair marker and the overlays for upks, crosses and bearing lines. The activity owns the
 * overlay lists and hands them to each new GridLayer, so they survive the map reload that a
 * finished map download triggers. Each camera idle refreshes the grid and the info line, which
 * shows the crosshair position and height unless a download is reporting progress there. One
 * Compass feeds either the compass overlay or the live bearing line, whichever started last, and
 * both turn its azimuth into a grid bearing in mils.
 */
package se.torrorex.karta

import android.app.Activity
import android.content.DialogInterface
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.hardware.GeomagneticField
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import java.io.File
import kotlin.jvm.internal.Ref
import kotlin.math.cos
import kotlin.math.sin
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.RasterLayer
import org.maplibre.android.style.sources.RasterSource
import se.torrorex.karta.geo.CoordFormat
import se.torrorex.karta.geo.Coords
import se.torrorex.karta.geo.EastNorth
import se.torrorex.karta.geo.LatLon
import se.torrorex.karta.geo.MapProjection
import se.torrorex.karta.geo.Mils
import se.torrorex.karta.geo.Sweref
import se.torrorex.karta.geo.SwerefView
import se.torrorex.karta.geo.UpkQr
import se.torrorex.karta.geo.Utm
import se.torrorex.karta.geo.WebMercatorView
import se.torrorex.karta.geo.Waypoint

/**
 * Kartskärmen: kartorna med rutnät, hårkorsets position och höjd, upk:ar som QR-koder,
 * kompass och pejlingslinjer, passkors, nattläge, nyheter och hämtningsläget.
 */
class MainActivity : Activity() {

    /** En mbtiles-fils metadata; [bounds] i kartans vykoordinater. */
    class MapInfo(val overview: Boolean, val bounds: GridLayer.Box?, val sweref: Boolean)

    /**
     * Falls back to MGRS when CoordFormat.of returns null for the build's default name.
     */
    private val format = CoordFormat.of(BuildConfig.DEFAULT_COORDS) ?: CoordFormat.MGRS
    private lateinit var mapView: MapView
    private lateinit var infoText: TextView
    private lateinit var compassView: TextView
    private lateinit var compass: Compass
    private var map: MapLibreMap? = null
    private var grid: GridLayer? = null
    /**
     * Converts between WGS84 and the map's view coordinates; handleStyleLoaded replaces it to
     * match the first map's crs.
     */
    private var projection: MapProjection = WebMercatorView
    private var elevation = Elevation.NONE
    private val upks = mutableListOf<Waypoint>()
    private val crosses = mutableListOf<Waypoint>()
    /**
     * Kept parallel to crosses: entry i is the SWEREF point of crosses[i], so a repeated crossing
     * is found by indexOf and replaced rather than added twice.
     */
    private val crossPoints = mutableListOf<EastNorth>()
    /**
     * Crosshair position when the bearing line was started; null while no line is being taken.
     */
    private var lineOrigin: LatLon? = null
    /**
     * Origin and far end of the line that follows the compass; lockedLines holds the lines frozen
     * by the lock button.
     */
    private var liveLine: Pair<LatLon, LatLon>? = null
    private val lockedLines = mutableListOf<Pair<LatLon, LatLon>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // MapLibre must be initialised before setContentView inflates the MapView in the layout.
        MapLibre.getInstance(this)
        setContentView(R.layout.activity_main)
        mapView = findViewById(R.id.mapView)
        infoText = findViewById(R.id.infoText)
        compassView = findViewById(R.id.compassView)
        compass = Compass(this)
        // Only .sqlite files from the elevation folder, in name order; where grids overlap, the
        // file earlier in the list supplies the height.
        elevation = Elevation.load(filesIn("elevation", ".sqlite"))
        findViewById<View>(R.id.btnNight).setOnClickListener {
            Night.on = !Night.on
            Night.apply(window.decorView, Night.on)
        }
        findViewById<View>(R.id.btnAddUpk).setOnClickListener { addUpk() }
        findViewById<View>(R.id.btnCompass).setOnClickListener { toggleCompass() }
        findViewById<View>(R.id.btnMap).setOnClickListener { showMenu(it) }
        findViewById<View>(R.id.btnLineLock).setOnClickListener {
            // Appends the current live line, which also stays live until the next reading moves
            // it; before the first flat reading there is nothing to lock.
            liveLine?.let { lockedLines += it; grid?.setBearingLines(it, lockedLines) }
        }
        findViewById<View>(R.id.btnLineDone).setOnClickListener { endLine() }
        mapView.onCreate(savedInstanceState)
        mapView.getMapAsync { m ->
            map = m
            // Every pan or zoom ends here, so the grid and the readout follow the crosshair.
            m.addOnCameraIdleListener { grid?.update(); showReadout() }
            // Maps can only be loaded once the map object exists, so the first load waits for this
            // callback.
            loadMaps()
        }
        showNews()
    }

    override fun onStart() {
        super.onStart()
        mapView.onStart()
        // Download updates reach the activity only while it is started; onStop passes null to stop
        // them.
        Downloads.observe(DownloadStateRef(this))
    }

    override fun onStop() {
        Downloads.observe(null)
        mapView.onStop()
        super.onStop()
    }

    override fun onDestroy() {
        compass.stop()
        mapView.onDestroy()
        super.onDestroy()
    }

    /**
     * Files in a subfolder of the app's files directory whose names end with suffix, sorted by
     * path; a missing folder gives an empty list because listFiles returns null.
     */
    private fun filesIn(dir: String, suffix: String): List<File> =
        File(filesDir, dir).listFiles()?.filter { it.name.endsWith(suffix) }?.sorted().orEmpty()

    /** Läser om kartmappen: översiktskartor först, detaljkartor ritas ovanpå. */
    private fun loadMaps() {
        val m = map ?: return
        // sortedWith is stable, so each later sort keeps the earlier order among files it ranks
        // equal; unreadable files are dropped by mapNotNull before the last sort.
        val maps = filesIn("maps", ".mbtiles").sortedWith(FileModifiedComparator())
            .mapNotNull { f -> readInfo(f)?.let { f to it } }
            .sortedWith(LoadMapDescendingComparator())
        // With no readable map, the current style is left in place and only the text changes.
        if (maps.isEmpty()) {
            infoText.setText(R.string.no_map)
            return
        }
        val style = Style.Builder()
        // Layers are added in list order and MapLibre draws later layers above earlier ones; the
        // index gives each source and layer a unique id.
        maps.forEachIndexed { i, (file, _) ->
            style.withSource(RasterSource("map-$i", "mbtiles://" + file.path)).withLayer(RasterLayer("map-$i", "map-$i"))
        }
        // Bounds of detail maps only; overviews and maps without bounds are left out of the detail
        // areas.
        val details = maps.filter { !it.second.overview }.mapNotNull { it.second.bounds }
        m.setStyle(style, MapStyleLoaded(this, m, maps[0], maps, details,
            format == CoordFormat.SWEREF, maps[0].first, 0))
    }

    /** Metadata ur mbtiles-filen, eller null när den inte går att läsa. */
    private fun readInfo(file: File): MapInfo? = try {
        // Opened read-only and closed by use once the metadata has been read.
        SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            fun meta(name: String) = db.rawQuery("SELECT value FROM metadata WHERE name = ?", arrayOf(name))
                .use { if (it.moveToFirst()) it.getString(0) else null }
            // The comma-separated bounds, for example 17.5,59.0,18.5,59.6, become four doubles; a
            // non-number or fewer than four parts throws, and the catch returns null.
            val b = meta("bounds")?.split(',')?.map { it.trim().toDouble() }
            // type baselayer marks an overview and crs EPSG:3006 marks a SWEREF map; a file
            // without a metadata table throws and is skipped.
            MapInfo(meta("type") == "baselayer", b?.let { GridLayer.Box(it[0], it[1], it[2], it[3]) },
                meta("crs") == "EPSG:3006")
        }
    } catch (e: Exception) { null }

    /** Kartmitten (hårkorset) i WGS84, eller null innan en karta visas. */
    private fun center(): LatLon? = grid?.let { map?.cameraPosition?.target }
        ?.let { projection.fromView(LatLon(it.latitude, it.longitude)) }

    private fun showReadout() {
        // There is nothing to show before handleStyleLoaded has created the grid.
        val p = center() ?: return
        grid?.setMarker(p)
        // Hämtningens status står kvar medan den pågår.
        if (Downloads.state is Downloads.State.Running) return
        // A height is appended only where an elevation grid covers the point.
        val height = elevation.at(p)?.let { "  " + getString(R.string.height_label, it) } ?: ""
        infoText.text = Coords.format(p, format) + height
    }

    private fun toast(text: CharSequence) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

    private fun showNews() {
        val prefs = getSharedPreferences(PREFS, MODE_PRIVATE)
        val seen = prefs.getInt(NEWS_SEEN, 0)
        // A stored code at or above this build's means the news has already been shown; on first
        // start seen is 0.
        if (seen >= BuildConfig.VERSION_CODE) return
        Night.DialogBuilder(this).setTitle(R.string.news_title)
            .setMessage(NewsText.html(NewsText.since(this, seen, BuildConfig.VERSION_CODE), true))
            .setPositiveButton(R.string.btn_close, null).show()
        // Stored right after showing, so the dialog appears once per new version code.
        prefs.edit().putInt(NEWS_SEEN, BuildConfig.VERSION_CODE).apply()
    }

    private fun showMenu(anchor: View) {
        val popup = PopupMenu(this, anchor)
        for (title in listOf(R.string.upk_qr_show, R.string.menu_bearing_line, R.string.oleat_cross_title)) {
            // The string resource id serves as both item id and title, so the click handler
            // dispatches on the same ids.
            popup.menu.add(0, title, 0, title)
        }
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.string.upk_qr_show -> showUpkQr()
                R.string.menu_bearing_line -> startLine()
                R.string.oleat_cross_title -> askCross()
            }
            true
        }
        popup.show()
    }

    private fun addUpk() {
        val p = center() ?: return
        // The default name is numbered from the list size, so the third upk gets 3.
        upks += Waypoint(getString(R.string.upk_default_name, upks.size + 1), p)
        grid?.setUpks(upks)
    }

    /** Upk:arna som QR-koder; fler delar än en visas i tur och ordning, ett tryck pausar. */
    private fun showUpkQr() {
        if (upks.isEmpty()) {
            toast(getString(R.string.upk_empty))
            return
        }
        // encode may return several parts; each becomes a square bitmap of QR_PX pixels.
        val bitmaps = UpkQr.encode(upks, prefix = BuildConfig.QR_PREFIX).map { qrBitmap(it, QR_PX) }
        val image = ImageView(this)
        val label = TextView(this)
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(image)
            addView(label)
        }
        Night.DialogBuilder(this).setTitle(R.string.upk_qr_title).setView(box)
            .setPositiveButton(R.string.btn_close, null).show()
        // Shared mutable cells through which the tap handler, the rotator and showUpkQrFrame read
        // and write the shown index and the pause flag.
        val shown = Ref.IntRef()
        val paused = Ref.BooleanRef()
        // Shows the first part before any rotation; paused is still false here, so the call is not
        // skipped.
        showUpkQrFrame(shown, image, bitmaps, label, this, paused, 0)
        // A single part needs no rotation, and its own label replaces the part counter.
        if (bitmaps.size == 1) {
            label.setText(R.string.upk_qr_single)
            return
        }
        val rotator = UpkQrRotator(shown, bitmaps, image, QR_ROTATE_MS, label, this, paused)
        image.postDelayed(rotator, QR_ROTATE_MS)
        image.setOnClickListener {
            // Tapping toggles the pause; resuming shows the current part again, which also
            // restores the counter in the label.
            paused.element = !paused.element
            if (paused.element) label.setText(R.string.upk_qr_paused)
            else showUpkQrFrame(shown, image, bitmaps, label, this, paused, shown.element)
        }
        // Stängs dialogen tas bilden bort; medan den ännu sitter i fönstret når removeCallbacks kön.
        image.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {}
            override fun onViewDetachedFromWindow(v: View) { v.removeCallbacks(rotator) }
        })
    }

    /** Rutnätsriktningen i mil för en kompassavläsning vid [at]. */
    private fun gridBearing(reading: Compass.Reading, at: LatLon): Double {
        // Declination at sea level, for the current time, at the given point; magneticToGrid also
        // takes that point's UTM zone.
        val declination = GeomagneticField(at.lat.toFloat(), at.lon.toFloat(), 0f, System.currentTimeMillis()).declination
        return Mils.magneticToGrid(reading.azimuth, declination.toDouble(), at, Utm.zoneFor(at.lat, at.lon))
    }

    private fun toggleCompass() {
        if (compassView.visibility == View.VISIBLE) {
            compass.stop()
            compassView.visibility = View.GONE
        } else if (compass.start(OverlayReadingRef(this))) {
            compassView.visibility = View.VISIBLE
        }
    }

    /**
     * Called for each sensor event while the overlay owns the compass; readings that arrive before
     * the grid exists are dropped.
     */
    fun onOverlayReading(reading: Compass.Reading) {
        val p = center() ?: return
        compassView.text = if (reading.flat) Mils.text(gridBearing(reading, p)) else getString(R.string.compass_hold_flat)
    }

    private fun startLine() {
        // Returns before assigning when there is no crosshair yet, leaving lineOrigin unchanged.
        lineOrigin = center() ?: return
        // The line buttons appear only when a rotation-vector sensor exists.
        if (compass.start(LineCompassReadingRef(this))) findViewById<View>(R.id.lineButtons).visibility = View.VISIBLE
    }

    /** Den aktiva pejlingslinjen från startpunkten, LINE_M lång, längs rutnätsriktningen. */
    fun onLineReading(reading: Compass.Reading) {
        val from = lineOrigin ?: return
        // A tilted phone leaves the previous live line unchanged.
        if (!reading.flat) {
            infoText.setText(R.string.bearing_hold_flat)
            return
        }
        val mils = gridBearing(reading, from)
        // The line is straight in the UTM grid of the origin's zone, so it keeps the grid bearing
        // along its whole length.
        val zone = Utm.zoneFor(from.lat, from.lon)
        val (e, n) = Utm.forward(from.lat, from.lon, zone)
        val a = Mils.toRadians(mils)
        // East grows with sin and north with cos of the bearing, measured clockwise from grid
        // north: a quarter turn gives sin 1 and cos 0, putting the end LINE_M (10 000 m) grid east
        // at the same northing.
        liveLine = from to Utm.inverse(e + LINE_M * sin(a), n + LINE_M * cos(a), zone)
        grid?.setBearingLines(liveLine, lockedLines)
        infoText.text = getString(R.string.bearing_live, Mils.text(mils))
    }

    private fun endLine() {
        compass.stop()
        liveLine = null
        lineOrigin = null
        // Locked lines stay on the map; only the live one is removed.
        grid?.setBearingLines(null, lockedLines)
        findViewById<View>(R.id.lineButtons).visibility = View.GONE
        // Puts the coordinates back in the info line, which showed the bearing while the line was
        // live.
        showReadout()
    }

    /** Frågar efter en SWEREF-korsning nära hårkorset. */
    private fun askCross() {
        // The crosshair position when the dialog opens is the reference, even if the map moves
        // before the button is pressed.
        val near = center() ?: return
        val input = EditText(this).apply { setHint(R.string.oleat_cross_hint_sweref) }
        Night.DialogBuilder(this).setTitle(R.string.oleat_cross_title).setView(input)
            .setPositiveButton(R.string.btn_use) { _, _ -> confirmCross(input.text.toString(), near) }
            .setNegativeButton(R.string.btn_cancel, null).show()
    }

    private fun confirmCross(text: String, near: LatLon) {
        // Only IllegalArgumentException counts as bad input; it ends with a toast and no dialog.
        val (e, n) = try {
            Coords.swerefCrossing(text, near)
        } catch (ex: IllegalArgumentException) {
            toast(getString(R.string.oleat_cross_bad))
            return
        }
        val point = EastNorth(e, n)
        val label = Coords.swerefCrossingLabel(e, n)
        val v = projection.toView(Sweref.inverse(point))
        // Only an explicit true counts as inside, so a missing map or visible region makes the
        // crossing count as outside.
        val outside = map?.projection?.visibleRegion?.latLngBounds?.contains(LatLng(v.lat, v.lon)) != true
        // One listener serves all three buttons; the index of an equal earlier crossing, or -1, is
        // fixed now, when the dialog is built.
        val click = CrossDialogClick(crosses, this, crossPoints, upks, crossPoints.indexOf(point), point, outside, label)
        Night.DialogBuilder(this).setTitle(R.string.oleat_cross_title)
            .setMessage(getString(R.string.oleat_cross_message_sweref, label))
            .setPositiveButton(R.string.btn_save, click).setNeutralButton(R.string.btn_add_upk, click)
            .setNegativeButton(R.string.btn_cancel, click).show()
    }

    fun onDownloadState(state: Downloads.State) {
        when (state) {
            is Downloads.State.Running -> infoText.text =
                if (state.retrying) getString(R.string.download_retrying, state.name)
                else getString(R.string.download_progress, state.name, state.bytes / 1e6, state.total / 1e6, state.queued)
            is Downloads.State.Done -> {
                toast(getString(R.string.download_done, state.name))
                Downloads.acknowledge(state)
                // Maps are reloaded only for an mbtiles file saved directly in the maps folder;
                // other downloads leave the style alone.
                if (state.file.name.endsWith(".mbtiles") && state.file.parentFile == File(filesDir, "maps")) loadMaps()
            }
            is Downloads.State.Failed -> {
                toast(getString(R.string.download_failed_named, state.name, state.message))
                Downloads.acknowledge(state)
                if (state.revoked) Night.DialogBuilder(this).setTitle(R.string.revoked_title)
                    .setMessage(R.string.revoked_message).setPositiveButton(R.string.btn_close, null).show()
            }
            is Downloads.State.AppReady -> {
                toast(getString(R.string.update_ready_notification))
                Downloads.acknowledge(state)
            }
            Downloads.State.Idle -> {}
        }
        // Running keeps the progress text; every other state hands the info line back to the
        // coordinates.
        if (state !is Downloads.State.Running) showReadout()
    }

    companion object {
        const val PREFS = "karta"
        const val NEWS_SEEN = "news_seen"
        const val START_ZOOM = 11.0
        const val QR_PX = 512
        const val QR_ROTATE_MS = 3000L
        /** Pejlingslinjens längd i meter. */
        const val LINE_M = 10_000.0

        /** Ny stil laddad: rutnät och överlägg, avtoning utanför detaljkartorna, kameran till första kartan. */
        fun handleStyleLoaded(activity: MainActivity, map: MapLibreMap, firstMap: Pair<File, MapInfo>, maps: List<Pair<File, MapInfo>>,
                              details: List<GridLayer.Box>, swerefCoords: Boolean, file: File, index: Int, style: Style) {
            val info = firstMap.second
            // Only the first map decides the projection used for the grid and for center.
            activity.projection = if (info.sweref) SwerefView else WebMercatorView
            val grid = GridLayer(activity, map, style, activity.projection)
            // The grid is SWEREF when the map uses that crs or the coordinate format is SWEREF.
            grid.sweref = info.sweref || swerefCoords
            grid.setDetailAreas(details.ifEmpty { null })
            // The overlays are handed to each new grid, so they survive a reload of the maps.
            grid.setUpks(activity.upks)
            grid.setCrosses(activity.crosses)
            grid.setBearingLines(activity.liveLine, activity.lockedLines)
            activity.grid = grid
            // Kameran vilar efter flytten, och då ritar lyssnaren rutnätet; utan bounds ritas det här.
            val b = info.bounds
            // Moves to the midpoint of the bounds at START_ZOOM; for example, 17.5,59.0,18.5,59.6
            // gives 59.3, 18.0.
            if (b != null) map.moveCamera(CameraUpdateFactory.newLatLngZoom(
                LatLng((b.south + b.north) / 2, (b.west + b.east) / 2), START_ZOOM))
            else {
                grid.update()
                activity.showReadout()
            }
        }

        /** Passkorsdialogens knappar: spara (ersätter samma korsning), lägg till som upk, avbryt. */
        fun handleCrossClick(crosses: MutableList<Waypoint>, activity: MainActivity, crossPoints: MutableList<EastNorth>,
                             upks: MutableList<Waypoint>, index: Int, point: EastNorth, outside: Boolean, label: String,
                             dialog: DialogInterface?, which: Int) {
            val cross = Waypoint(label, Sweref.inverse(point))
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> {
                    // Replaces the crossing saved at the same SWEREF point; crossPoints already
                    // holds that point.
                    if (index >= 0) crosses[index] = cross
                    else {
                        // A new crossing goes into both lists together, so their indices stay
                        // aligned.
                        crosses += cross
                        crossPoints += point
                    }
                    activity.grid?.setCrosses(crosses)
                    // Only a crossing outside the visible area moves the camera, which centres on
                    // it in view coordinates.
                    if (outside) activity.projection.toView(cross.position).let {
                        activity.map?.moveCamera(CameraUpdateFactory.newLatLng(LatLng(it.lat, it.lon)))
                    }
                }
                DialogInterface.BUTTON_NEUTRAL -> {
                    // Added as an upk only; crosses and crossPoints are left untouched.
                    upks += cross
                    activity.grid?.setUpks(upks)
                }
            }
        }

        /** Visar QR-del [index] med sin etikett, utom medan visningen är pausad. */
        fun showUpkQrFrame(shown: Ref.IntRef, image: ImageView, bitmaps: List<Bitmap>, label: TextView,
                           activity: MainActivity, paused: Ref.BooleanRef, index: Int) {
            // A call made during a pause changes neither the index nor the picture.
            if (paused.element) return
            shown.element = index
            image.setImageBitmap(bitmaps[index])
            // The counter is 1-based, so index 1 of three bitmaps reads as part 2 of 3.
            label.text = activity.getString(R.string.upk_qr_part, index + 1, bitmaps.size)
        }
    }
}
