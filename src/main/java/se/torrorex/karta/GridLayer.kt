/*
 * Draws a coordinate grid and several map overlays into a MapLibre style as GeoJSON sources, each
 * shown through one or more layers. The constructor registers every source, layer and fixed icon
 * once, and the setters then only replace source data. update() picks a grid step from the camera
 * zoom, then walks each UTM zone touched by the view, or the single SWEREF zone. It emits lines
 * and labels whose "kind" and "icon" properties pick the layer and bitmap. Every geographic point
 * goes through projection.toView before it is stored, and label bitmaps are made on demand and
 * cached by id.
 */
package se.torrorex.karta

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.roundToInt

import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.FillLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point
import org.maplibre.geojson.Polygon

import se.torrorex.karta.geo.Coords
import se.torrorex.karta.geo.LatLon
import se.torrorex.karta.geo.MapProjection
import se.torrorex.karta.geo.Mgrs
import se.torrorex.karta.geo.Utm
import se.torrorex.karta.geo.Waypoint

/**
 * Koordinatrutnät (UTM/MGRS eller SWEREF) och kartöverlägg ritade som GeoJSON-källor
 * och lager. Rutnätet genereras i UTM runt det synliga området och projiceras till
 * vyrymden via MapProjection.
 *
 * Detaljnivån väljs från kartskalan (linjeavståndet hålls minst ~30 dp och ~3 etiketter
 * får plats per skärmhöjd).
 */
class GridLayer(
    private val context: Context,
    private val map: MapLibreMap,
    private val style: Style,
    private val projection: MapProjection,
) {
    /** Rita rutnätet i ett enda system (zon 33), utan UTM-zongränser och MGRS-bokstäver. */
    var sweref: Boolean = false

    /**
     * One source per overlay, named by the companion ids; the layers in init refer to them by
     * those ids, so sources must be added before their layers.
     */
    private val linesSource = GeoJsonSource(LINES)
    private val labelsSource = GeoJsonSource(LABELS)
    private val markerSource = GeoJsonSource(MARKER)
    private val viSource = GeoJsonSource(VI)
    private val linkSource = GeoJsonSource(LINK)
    private val ownSource = GeoJsonSource(OWN)
    private val resectionSource = GeoJsonSource(RESECTION)
    private val bearingSource = GeoJsonSource(BEARING)
    private val upkSource = GeoJsonSource(UPK)
    private val dimSource = GeoJsonSource(DIM)
    private val oleatCrossSource = GeoJsonSource(CROSS)
    /**
     * Ids of label bitmaps already added to the style; labelImage uses it so each bitmap is drawn
     * and added only once.
     */
    private val images = HashSet<String>()
    /**
     * Scale from dp to pixels, used to size every bitmap drawn here.
     */
    private val density = context.resources.displayMetrics.density

    /** Senast använda stegindex för linjebredderna; -1 = inget ännu. */
    private var widthStep = -1

    /**
     * Layers are added in order, and each new one goes on top of the ones before it. Dimming is
     * drawn beneath the grid, and the marker and vi crosshairs are drawn last, so they appear
     * above everything else.
     */
    init {
        style.addSource(linesSource)
        style.addSource(labelsSource)
        style.addSource(markerSource)
        style.addSource(viSource)
        style.addSource(linkSource)
        style.addSource(ownSource)
        style.addSource(resectionSource)
        style.addSource(bearingSource)
        style.addSource(upkSource)
        style.addSource(dimSource)
        style.addSource(oleatCrossSource)
        // Vit toning utanför detaljområdena. Underst i stacken.
        style.addLayer(FillLayer(DIM, DIM).withProperties(
            PropertyFactory.fillColor("#FFFFFF"),
            PropertyFactory.fillOpacity(0.55f),
        ))
        // One line layer per grid class, each filtered on the "kind" set by addLine. These widths
        // and colours only hold until the first update, when setLineWidths sets them again for the
        // current step.
        for ((kind, width) in listOf("m100" to 0.4f, "km" to 1.0f, "km10" to 1.8f, "km100" to 2.6f)) {
            style.addLayer(LineLayer("grid-$kind", LINES).withProperties(
                PropertyFactory.lineColor(if (kind == "m100") "#0050C899" else "#0050C8E6"),
                PropertyFactory.lineWidth(width),
            ).withFilter(Expression.eq(Expression.get("kind"), kind)))
        }
        // UTM-zongränser: streckade linjer.
        style.addLayer(LineLayer("grid-zone", LINES).withProperties(
            PropertyFactory.lineColor("#A000A0DD"),
            PropertyFactory.lineWidth(2.5f),
            PropertyFactory.lineDasharray(arrayOf(4f, 2f)),
        ).withFilter(Expression.eq(Expression.get("kind"), "zone")))
        // The icon name comes from each feature's "icon" property, which labelImage has already
        // added to the style.
        style.addLayer(SymbolLayer("grid-labels", LABELS).withProperties(
            PropertyFactory.iconImage(Expression.get("icon")),
        ))
        // Streckad länklinje mellan två punkter.
        style.addLayer(LineLayer("link", LINK).withProperties(
            PropertyFactory.lineColor("#D00000E6"),
            PropertyFactory.lineWidth(2f),
            PropertyFactory.lineDasharray(arrayOf(3f, 2f)),
        ))
        // Korsbestämning: strålar och punkter.
        style.addLayer(LineLayer("resection-rays", RESECTION).withProperties(
            PropertyFactory.lineColor("#007A33E6"),
            PropertyFactory.lineWidth(2f),
        ).withFilter(Expression.eq(Expression.get("kind"), "ray")))
        // Shares the RESECTION source with the rays and picks only features whose kind is "point".
        style.addLayer(CircleLayer("resection-points", RESECTION).withProperties(
            PropertyFactory.circleRadius(6f),
            PropertyFactory.circleColor("#007A33E6"),
            PropertyFactory.circleStrokeColor("#FFFFFF"),
            PropertyFactory.circleStrokeWidth(2f),
        ).withFilter(Expression.eq(Expression.get("kind"), "point")))
        // Pejlingar: låsta heldragna, den aktiva streckad.
        style.addLayer(LineLayer("bearing-locked", BEARING).withProperties(
            PropertyFactory.lineColor("#8A00B8E6"),
            PropertyFactory.lineWidth(2.5f),
        ).withFilter(Expression.eq(Expression.get("kind"), "locked")))
        // The same colour and width as the locked layer; only the dash pattern sets the active
        // bearing apart.
        style.addLayer(LineLayer("bearing-live", BEARING).withProperties(
            PropertyFactory.lineColor("#8A00B8E6"),
            PropertyFactory.lineWidth(2.5f),
            PropertyFactory.lineDasharray(arrayOf(4f, 2f)),
        ).withFilter(Expression.eq(Expression.get("kind"), "live")))
        // Start points come from setBearingLines as features with kind "point".
        style.addLayer(CircleLayer("bearing-origin", BEARING).withProperties(
            PropertyFactory.circleRadius(5f),
            PropertyFactory.circleColor("#8A00B8E6"),
            PropertyFactory.circleStrokeColor("#FFFFFF"),
            PropertyFactory.circleStrokeWidth(2f),
        ).withFilter(Expression.eq(Expression.get("kind"), "point")))
        // Upk:ar: svart prick med vit kant; etiketten ritas alltid.
        style.addLayer(CircleLayer(UPK_DOTS, UPK).withProperties(
            PropertyFactory.circleRadius(5f),
            PropertyFactory.circleColor("#000000"),
            PropertyFactory.circleStrokeColor("#FFFFFF"),
            PropertyFactory.circleStrokeWidth(1.5f),
        ))
        // The label image is anchored on its left edge and shifted 7 px right, so it sits beside
        // the dot rather than on top of it.
        style.addLayer(SymbolLayer(UPK_LABELS, UPK).withProperties(
            PropertyFactory.iconImage(Expression.get("icon")),
            PropertyFactory.iconAnchor("left"),
            PropertyFactory.iconOffset(arrayOf(7f, 0f)),
            PropertyFactory.iconAllowOverlap(true),
            PropertyFactory.iconIgnorePlacement(true),
        ))
        // The icon must be in the style before the symbol layer that names it is used.
        style.addImage(CROSS_ICON, passkors())
        style.addLayer(SymbolLayer(CROSS_MARKS, CROSS).withProperties(
            PropertyFactory.iconImage(CROSS_ICON),
            PropertyFactory.iconAllowOverlap(true),
            PropertyFactory.iconIgnorePlacement(true),
        ))
        // Labels are offset right and down so they clear the cross icon drawn at the same point.
        style.addLayer(SymbolLayer(CROSS_LABELS, CROSS).withProperties(
            PropertyFactory.iconImage(Expression.get("icon")),
            PropertyFactory.iconAnchor("left"),
            PropertyFactory.iconOffset(arrayOf(14f, 10f)),
            PropertyFactory.iconAllowOverlap(true),
            PropertyFactory.iconIgnorePlacement(true),
        ))
        // Egen position: blå prick med vitt halo.
        style.addLayer(CircleLayer(OWN, OWN).withProperties(
            PropertyFactory.circleRadius(7f),
            PropertyFactory.circleColor("#005AFFE6"),
            PropertyFactory.circleStrokeColor("#FFFFFF"),
            PropertyFactory.circleStrokeWidth(2f),
        ))
        // Both crosshairs use the same drawing and differ only in colour: red for the marker and a
        // fixed blue for vi.
        style.addImage(CROSSHAIR, crosshair(Color.RED))
        style.addImage(VI_ICON, crosshair(Color.rgb(0, 80, 200)))
        // Each layer id is the same as its source id.
        for ((id, icon) in listOf(VI to VI_ICON, MARKER to CROSSHAIR)) {
            style.addLayer(SymbolLayer(id, id).withProperties(
                PropertyFactory.iconImage(icon),
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconIgnorePlacement(true),
            ))
        }
        // Keeps -1 here so that the first setLineWidths call always applies widths, whatever step
        // it gets.
        widthStep = -1
    }

    /**
     * A null point clears the marker by sending an empty collection.
     */
    fun setMarker(point: LatLon?) = markerSource.setGeoJson(pointOrEmpty(point))
    fun setVi(point: LatLon?) = viSource.setGeoJson(pointOrEmpty(point))

    /**
     * Both ends must be non-null, or the link is cleared. The two ends are joined straight in view
     * space, with no interpolation in between.
     */
    fun setLink(from: LatLon?, to: LatLon?) {
        val features = if (from == null || to == null) emptyList()
        else listOf(Feature.fromGeometry(LineString.fromLngLats(
            listOf(viewPoint(from), viewPoint(to)))))
        linkSource.setGeoJson(FeatureCollection.fromFeatures(features))
    }

    fun setOwnPosition(point: LatLon?) = ownSource.setGeoJson(pointOrEmpty(point))

    /** Korsbestämning: punkter och strålar. */
    fun setResection(points: List<LatLon>, rays: List<Pair<LatLon, LatLon>>) {
        val features = mutableListOf<Feature>()
        for (p in points) {
            features += Feature.fromGeometry(viewPoint(p)).apply { addStringProperty("kind", "point") }
        }
        for ((from, to) in rays) {
            val pts = (0..LINE_SAMPLES).map { i ->
                val t = i.toDouble() / LINE_SAMPLES
                viewPoint(LatLon(from.lat + (to.lat - from.lat) * t,
                    from.lon + (to.lon - from.lon) * t))
            }
            features += lineFeature(pts, "ray")
        }
        resectionSource.setGeoJson(FeatureCollection.fromFeatures(features))
    }

    /** Linje från [from] till [to], interpolerad i LINE_SAMPLES steg i lat/lon. */
    private fun bearingLine(from: LatLon, to: LatLon, kind: String): Feature {
        val pts = (0..LINE_SAMPLES).map { i ->
            val t = i.toDouble() / LINE_SAMPLES
            viewPoint(LatLon(from.lat + (to.lat - from.lat) * t,
                from.lon + (to.lon - from.lon) * t))
        }
        return lineFeature(pts, kind)
    }

    /** Pejlingslinjer: låsta pejlingar och den aktiva; varje startpunkt ritas som prick. */
    fun setBearingLines(live: Pair<LatLon, LatLon>?, locked: List<Pair<LatLon, LatLon>>) {
        // The start points of all bearings, with the live one last. distinct() keeps bearings that
        // share a start point from drawing stacked dots.
        val dots = (locked.map { it.first } + listOfNotNull(live?.first)).distinct().map { p ->
            Feature.fromGeometry(viewPoint(p)).apply { addStringProperty("kind", "point") }
        }
        val features = dots +
            locked.map { (f, t) -> bearingLine(f, t, "locked") } +
            listOfNotNull(live?.let { bearingLine(it.first, it.second, "live") })
        bearingSource.setGeoJson(FeatureCollection.fromFeatures(features))
    }

    /** Avblekning: vit fyllning på hela världen med ett rektangulärt hål per område —
     *  null rensar. */
    fun setDetailAreas(areas: List<Box>?) {
        if (areas == null) {
            dimSource.setGeoJson(FeatureCollection.fromFeatures(emptyList()))
            return
        }
        // The outer ring runs counter-clockwise (SW, SE, NE, NW) and each hole runs clockwise (SW,
        // NW, NE, SE), as the GeoJSON right-hand rule expects for a shell and its holes. Latitude
        // is limited to ±85, like update.
        val world = listOf(
            Point.fromLngLat(-180.0, -85.0), Point.fromLngLat(180.0, -85.0),
            Point.fromLngLat(180.0, 85.0), Point.fromLngLat(-180.0, 85.0),
            Point.fromLngLat(-180.0, -85.0),
        )
        // Överlappande rutor slås ihop till disjunkta hål.
        val holes = union(areas).map { b ->
            listOf(
                Point.fromLngLat(b.west, b.south), Point.fromLngLat(b.west, b.north),
                Point.fromLngLat(b.east, b.north), Point.fromLngLat(b.east, b.south),
                Point.fromLngLat(b.west, b.south),
            )
        }
        dimSource.setGeoJson(Feature.fromGeometry(Polygon.fromLngLats(listOf(world) + holes)))
    }

    /** Unionerar axelparallella rutor till disjunkta komponentrutor (skanning i x-band). */
    private fun union(boxes: List<Box>): List<Box> {
        val xs = boxes.flatMap { listOf(it.west, it.east) }.distinct().sorted()
        val slabs = ArrayList<Box>()
        // With fewer than two distinct x values, this loop does not run and the result is empty.
        for (i in 0 until xs.size - 1) {
            val x1 = xs[i]; val x2 = xs[i + 1]
            val cols = boxes.filter { it.west <= x1 && it.east >= x2 }
                .map { it.south to it.north }.sortedBy { it.first }
            var cur: Pair<Double, Double>? = null
            // Intervals are sorted by south, so an interval that starts at or before the current
            // north, touching included, extends it. A gap closes the current interval as a box and
            // starts a new one.
            for (iv in cols) {
                cur = if (cur == null) iv
                      else if (iv.first <= cur.second) cur.first to maxOf(cur.second, iv.second)
                      else { slabs += Box(x1, cur.first, x2, cur.second); iv }
            }
            cur?.let { slabs += Box(x1, it.first, x2, it.second) }
        }
        // Sömna ihop band med samma y-intervall (och delad kantlinje) till rutor.
        val out = ArrayList<Box>()
        // After sorting, slabs with the same south and north lie next to each other in west order.
        // A slab whose west equals the last box's east widens that box. For example, (0,0,1,1) and
        // (1,0,2,1) become (0,0,2,1). Only the last box can be extended, so slabs that are not
        // adjacent stay separate.
        for (s in slabs.sortedWith(compareBy({ it.south }, { it.north }, { it.west }))) {
            val last = out.lastOrNull()
            if (last != null && last.south == s.south && last.north == s.north &&
                last.east == s.west) out[out.size - 1] = last.copy(east = s.east)
            else out += s
        }
        return out
    }

    /** Upk:ar med löpnummer i egenskapen "i" och svart namnetikett. */
    fun setUpks(points: List<Waypoint>) {
        // "i" holds the point's position in the given list. Labels use a black colour, so their
        // image ids differ from grid labels with the same text.
        val features = points.mapIndexed { index, p ->
            Feature.fromGeometry(viewPoint(p.position)).apply {
                addNumberProperty("i", index)
                addStringProperty("icon", labelImage(p.name, false, Color.BLACK))
            }
        }
        upkSource.setGeoJson(FeatureCollection.fromFeatures(features))
    }

    /**
     * Oleat crosses: each point becomes one feature that both the cross icon layer and the label
     * layer draw, with the name as a label image in a fixed colour.
     */
    fun setCrosses(points: List<Waypoint>) {
        val features = points.map { p ->
            Feature.fromGeometry(viewPoint(p.position)).apply {
                addStringProperty("icon", labelImage(p.name, false, 0xFF0050C8.toInt()))
            }
        }
        oleatCrossSource.setGeoJson(FeatureCollection.fromFeatures(features))
    }

    /**
     * The bitmap is 28 dp square. It is stroked twice, first with a wide white pen and then with a
     * narrower coloured one over it, which gives the cross a white outline. The arms stop 2 dp
     * short of each edge.
     */
    private fun passkors(): Bitmap {
        val size = (28 * density).toInt()
        val half = size / 2f
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
        for ((color, width) in listOf(Color.WHITE to 4f, 0xFF0050C8.toInt() to 2f)) {
            paint.color = color
            paint.strokeWidth = width * density
            // Inside run, a bare density would be the Canvas's own (an Int), not the display's.
            val d = density
            Canvas(bitmap).run {
                drawLine(half, 2 * d, half, size - 2 * d, paint)
                drawLine(2 * d, half, size - 2 * d, half, paint)
            }
        }
        return bitmap
    }

    /** Ritar om rutnätet för den aktuella kamerapositionen. */
    fun update() {
        // The area is extended by one full view span on each side, so small pans still show grid
        // before the next update.
        val bounds = map.projection.visibleRegion.latLngBounds
        val camera = map.cameraPosition
        // Täck en vybredd/vyhöjd åt varje håll utöver det synliga området.
        val lonSpan = bounds.longitudeEast - bounds.longitudeWest
        val latSpan = bounds.latitudeNorth - bounds.latitudeSouth
        val west = bounds.longitudeWest - lonSpan
        val east = bounds.longitudeEast + lonSpan
        val south = (bounds.latitudeSouth - latSpan).coerceAtLeast(-85.0)
        val north = (bounds.latitudeNorth + latSpan).coerceAtMost(85.0)

        // Tätaste steg där linjerna hamnar minst MIN_LINE_SPACING_DP isär.
        val mpd = projection.metersPerWorld(bounds.center.latitude) / (2.0.pow(camera.zoom) * 512.0)
        var step = STEPS.last()
        for (s in STEPS) if (s / mpd >= MIN_LINE_SPACING_DP) { step = s; break }
        setLineWidths(STEPS.indexOf(step))
        // The screen height in dp times metres per unit gives the metres covered by one screen
        // height.
        val screenM = context.resources.displayMetrics.heightPixels / density * mpd

        // Glesas med skalan: ~3 etiketter per skärmhöjd.
        val labelEvery = (screenM / 3 / step).roundToInt().coerceAtLeast(1)

        // 7×7 punktnät över området, i geografiska koordinater.
        val samples = (0..6).flatMap { i -> (0..6).map { j ->
            projection.fromView(LatLon(
                south + (north - south) * i / 6, west + (east - west) * j / 6))
        } }
        val lines = mutableListOf<Feature>()
        val labels = mutableListOf<Feature>()
        // SWEREF: ett enda system (zon 33), inga zongränser och inget avklipp vid zonbyte.
        val zones = if (sweref) sortedSetOf(Coords.SWEREF_ZONE) else samples.map { Utm.zoneFor(it.lat, it.lon) }.toSortedSet()
        for (zone in zones) {
            // The UTM extent of all 49 samples in this zone's coordinates, widened by one step on
            // each side.
            val box = utmBox(samples, zone, step)
            // A zone that would need more than MAX_LINES lines in either direction is skipped
            // entirely, with no lines, labels or letters.
            if ((box.maxE - box.minE) / step > MAX_LINES || (box.maxN - box.minN) / step > MAX_LINES) continue
            // Linjer med konstant easting, etiketter längs linjen.
            var e = floor(box.minE / step) * step
            while (e <= box.maxE) {
                addLine(lines, zone, true, e, box.minN, box.maxN)
                // Labels start on a multiple of labelEvery·step, plus half a step, so they sit
                // midway between crossing lines. For example, with step 1000, labelEvery 2 and
                // minN 6 503 400, the first label is at floor(3251.7)·2000 + 500 = 6 502 500.
                var n = floor(box.minN / (labelEvery * step)) * step * labelEvery + step / 2
                // No labels are placed along lines at the 100 km step.
                while (n <= box.maxN && step < 100_000) {
                    addLabel(labels, zone, e, n, label(e, step))
                    n += labelEvery * step
                }
                e += step
            }
            // Linjer med konstant northing, etiketter längs linjen.
            var n = floor(box.minN / step) * step
            while (n <= box.maxN) {
                addLine(lines, zone, false, n, box.minE, box.maxE)
                // The same placement as for easting lines, with the roles of easting and northing
                // swapped.
                var e2 = floor(box.minE / (step * labelEvery)) * step * labelEvery + step / 2
                while (e2 <= box.maxE && step < 100_000) {
                    addLabel(labels, zone, e2, n, label(n, step))
                    e2 += labelEvery * step
                }
                n += step
            }
            // MGRS-kvadratbokstäver, bara i UTM-läge.
            if (!sweref) addSquareLetters(labels, zone, box)
        }
        // UTM-zongränser.
        if (!sweref) addZoneBoundaries(lines, samples)
        // Both sources are replaced in full on every update; no features from an earlier call are
        // kept.
        linesSource.setGeoJson(FeatureCollection.fromFeatures(lines))
        labelsSource.setGeoJson(FeatureCollection.fromFeatures(labels))
    }

    /**
     * Applies only when the step index changes. The current step's class gets rank 0, coarser
     * classes get higher ranks and wider lines, and finer classes get width 0. For example, with
     * stepIndex 1 (1 km), m100 is hidden, km gets 0.5, km10 gets 1.0 and km100 gets 1.8.
     */
    private fun setLineWidths(stepIndex: Int) {
        if (stepIndex == widthStep) return
        widthStep = stepIndex
        for ((i, kind) in KINDS.withIndex()) {
            val rank = i - stepIndex // 0 = aktuellt steg, negativt = finare (dolda)
            (style.getLayer("grid-$kind") as? LineLayer)?.setProperties(
                // Finare steg döljs; aktuellt steg ritas svagare än de grövre.
                PropertyFactory.lineWidth(
                    if (rank < 0) 0f else RANK_WIDTHS[rank]),
                PropertyFactory.lineColor(if (rank <= 0) "#0050C899" else "#0050C8E6"),
            )
        }
    }

    /** Linje med konstant [value] (östlig eller nordlig), från [from] till [to], klippt i
     *  delar där den lämnar zonen (utom i SWEREF-läge). Klassen följer linjens värde. */
    private fun addLine(out: MutableList<Feature>, zone: Int, easting: Boolean,
                        value: Double, from: Double, to: Double) {
        // The class comes from the line's own value, checked coarsest first. So 6 500 000 is
        // km100, 6 510 000 is km10 and 6 511 000 is km. This is why a 100 km line keeps its heavy
        // style at any step.
        val kind = when {
            abs(value % 100_000) < 1e-6 -> "km100"
            abs(value % 10_000) < 1e-6 -> "km10"
            abs(value % 1_000) < 1e-6 -> "km"
            else -> "m100"
        }
        var part = mutableListOf<Point>()
        // The line is sampled at LINE_SAMPLES + 1 points along its length. In UTM mode, samples
        // that fall outside the zone end the current piece. Pieces with fewer than two points are
        // dropped, so a line that leaves and re-enters the zone becomes several features.
        for (i in 0..LINE_SAMPLES) {
            val t = from + (to - from) * i / LINE_SAMPLES
            val ll = if (easting) Utm.inverse(value, t, zone) else Utm.inverse(t, value, zone)
            if (!sweref && Utm.zoneFor(ll.lat, ll.lon) != zone) {
                if (part.size >= 2) out.add(lineFeature(part, kind))
                part = mutableListOf()
            } else part.add(viewPoint(ll))
        }
        if (part.size >= 2) out.add(lineFeature(part, kind))
    }

    private fun addLabel(out: MutableList<Feature>, zone: Int, easting: Double,
                         northing: Double, text: String) {
        val ll = Utm.inverse(easting, northing, zone)
        // In UTM mode, a label whose point falls in another zone is left out, matching the
        // clipping of lines.
        if (!sweref && Utm.zoneFor(ll.lat, ll.lon) != zone) return
        out.add(Feature.fromGeometry(viewPoint(ll)).apply { addStringProperty("icon", labelImage(text, false)) })
    }

    /** MGRS 100 km-bokstäver mittpå varje 100 km-kvadrat. */
    private fun addSquareLetters(out: MutableList<Feature>, zone: Int, box: UtmBox) {
        // Walks every 100 km cell that overlaps the box and places a large label at the cell
        // centre. Cells whose centre lies in another zone get no letters. The label text is the
        // last two characters of Mgrs.encode called with 0 as its third argument.
        var e100 = floor(box.minE / 100_000) * 100_000
        while (e100 <= box.maxE) {
            var n100 = floor(box.minN / 100_000) * 100_000
            while (n100 <= box.maxN) {
                val mid = Utm.inverse(e100 + 50_000, n100 + 50_000, zone)
                if (Utm.zoneFor(mid.lat, mid.lon) == zone) {
                    val letters = Mgrs.encode(mid.lat, mid.lon, 0).takeLast(2)
                    out.add(Feature.fromGeometry(viewPoint(mid))
                        .apply { addStringProperty("icon", labelImage(letters, true)) })
                }
                n100 += 100_000
            }
            e100 += 100_000
        }
    }

    /** UTM-zongränserna inom området: var 6:e längdgrad; i band V (56–64 N) ersätts
     *  gränsen vid 6° av 3°. */
    private fun addZoneBoundaries(out: MutableList<Feature>, samples: List<LatLon>) {
        // The boundary lines span the full latitude range of the samples, in geographic
        // coordinates, before they are projected.
        val lat0 = samples.minOf { it.lat }; val lat1 = samples.maxOf { it.lat }
        val lon0 = samples.minOf { it.lon }; val lon1 = samples.maxOf { it.lon }
        val swe = (lat0 + lat1) / 2 in 56.0..64.0
        val boundaries = buildList {
            // Starts at the multiple of 6° at or below lon0, counted from −180°. For example, with
            // lon0 = 2 and lon1 = 14, the candidates are 0, 6 and 12. In band V, 6 is dropped and
            // 3 is added, and the filter keeps 12 and 3. The exact comparison with 6.0 works
            // because each value is a whole multiple of 6.
            var lon = floor((lon0 + 180.0) / 6.0).toInt() * 6.0 - 180.0
            while (lon <= lon1) {
                if (!(swe && lon == 6.0)) add(lon) // zonens vänsterkant
                lon += 6.0
            }
            if (swe) add(3.0)
        }.filter { it in lon0..lon1 }
        for (lon in boundaries) {
            val pts = (0..LINE_SAMPLES).map { i ->
                viewPoint(LatLon(lat0 + (lat1 - lat0) * i / LINE_SAMPLES, lon))
            }
            out.add(lineFeature(pts, "zone"))
        }
    }

    /** Etikett: tre 100 m-siffror vid 100 m-steg, annars två km-siffror. */
    private fun label(meters: Double, step: Double): String =
        if (step == 100.0) floor(meters / 100).toLong().mod(1000L).toString().padStart(3, '0')
        else floor(meters / 1000).toLong().mod(100L).toString().padStart(2, '0')

    /**
     * Every sample is projected into the requested zone, even when it lies in a neighbouring one,
     * so the box can reach past the zone edge. Lines and labels are then clipped to the zone by
     * addLine and addLabel.
     */
    private fun utmBox(samples: List<LatLon>, zone: Int, step: Double): UtmBox {
        val es = samples.map { Utm.forward(it.lat, it.lon, zone).first }
        val ns = samples.map { Utm.forward(it.lat, it.lon, zone).second }
        return UtmBox(es.min() - step, es.max() + step, ns.min() - step, ns.max() + step)
    }

    /**
     * Converts to view space and then writes longitude first, the order GeoJSON points use.
     */
    private fun viewPoint(ll: LatLon): Point {
        val v = projection.toView(ll)
        return Point.fromLngLat(v.lon, v.lat)
    }

    private fun lineFeature(points: List<Point>, kind: String): Feature =
        Feature.fromGeometry(LineString.fromLngLats(points)).apply { addStringProperty("kind", kind) }

    private fun pointOrEmpty(pos: LatLon?): FeatureCollection {
        val features = if (pos == null) emptyList()
        else listOf(Feature.fromGeometry(viewPoint(pos)))
        return FeatureCollection.fromFeatures(features)
    }

    /** Etikettbild med vit kontur, cachad per id; returnerar bildens id. */
    private fun labelImage(text: String, big: Boolean, labelColor: Int? = null): String {
        val id = "lbl-${if (big) "b" else "s"}-${labelColor ?: ""}-$text"
        if (!images.add(id)) return id
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = (if (big) 26f else 15f) * density
            typeface = Typeface.DEFAULT_BOLD
        }
        val pad = 3 * density
        val w = (paint.measureText(text) + 2 * pad).toInt()
        val h = (paint.fontSpacing + pad).toInt()
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val y = pad / 2 - paint.ascent()
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 3 * density
        paint.color = Color.WHITE
        canvas.drawText(text, pad, y, paint)
        paint.style = Paint.Style.FILL
        paint.color = labelColor ?: if (big) Color.argb(200, 0, 80, 200) else Color.rgb(0, 80, 200)
        canvas.drawText(text, pad, y, paint)
        style.addImage(id, bitmap)
        return id
    }

    /**
     * The bitmap is 56 dp square. It holds a circle of radius 8 dp and two arms reaching 13 dp
     * from the centre, all in one stroke colour.
     */
    private fun crosshair(color: Int): Bitmap {
        val size = (56 * density).toInt()
        val c = size / 2f
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 2.5f * density
            this.color = color
        }
        canvas.drawCircle(c, c, 8 * density, paint)
        canvas.drawLine(c - 13 * density, c, c + 13 * density, c, paint)
        canvas.drawLine(c, c - 13 * density, c, c + 13 * density, paint)
        return bitmap
    }

    /**
     * UTM easting and northing range for one zone, already padded by one step.
     */
    private data class UtmBox(val minE: Double, val maxE: Double, val minN: Double, val maxN: Double)

    /** Axelparallell ruta i längd- och breddgrader. */
    data class Box(val west: Double, val south: Double, val east: Double, val north: Double)

    companion object {
        const val BEARING = "bearing"
        const val CROSS = "oleat-cross"
        const val CROSSHAIR = "crosshair"
        const val CROSS_ICON = "oleat-cross-icon"
        const val CROSS_LABELS = "oleat-cross-labels"
        const val CROSS_MARKS = "oleat-cross-marks"
        const val DIM = "dim"
        const val LABELS = "grid-labels"
        const val LINES = "grid-lines"
        const val LINK = "link"
        const val MARKER = "marker"
        const val OWN = "own"
        const val RESECTION = "resection"
        const val UPK = "upk"
        const val UPK_DOTS = "upk-dots"
        const val UPK_LABELS = "upk-labels"
        const val VI = "vi"
        const val VI_ICON = "vi-icon"

        /**
         * Each sampled line therefore has 25 points.
         */
        const val LINE_SAMPLES = 24
        const val MIN_LINE_SPACING_DP = 30.0
        const val MAX_LINES = 400

        // Detaljnivåer, fina→grova, med linjeklass: m100 100 m, km 1 km, km10 10 km,
        // km100 100 km.
        val STEPS = listOf(100.0, 1_000.0, 10_000.0, 100_000.0)
        val KINDS = listOf("m100", "km", "km10", "km100")
        // Linjebredd per rang (0 = aktuellt steg, högre = grövre klass).
        val RANK_WIDTHS = floatArrayOf(0.5f, 1.0f, 1.8f, 2.6f)
    }

}
