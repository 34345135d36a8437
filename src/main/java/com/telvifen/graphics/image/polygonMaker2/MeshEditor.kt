/*
 * Turns the opaque parts of an image into a triangle mesh for each region. It does this in stages
 * that must run in order, each replacing a field that the next one reads: prepare sets regionMap,
 * analyze derives primaryMap and secondaryMap from it, segment builds regions on primaryMap,
 * generate gives each region its outer ring, points and edges, and finish collects the result.
 * During generate, the builders from PolygonMakerFactory and PolygonMakerFactory2 call back into
 * the public operations in the middle section to measure contours, place and smooth ring points,
 * add interior points and triangulate. The stages read activeSetting rather than setting.
 */
package com.telvifen.graphics.image.polygonMaker2

import com.telvifen.graphics3d.editableMesh.EditableMeshUtil
import com.telvifen.graphics3d.type.GVector2
import jp.lanlanex.framework.progress.Progress
import jp.lanlanex.framework.progress.impl.DefaultProgress
import jp.telvifen.type_editor.EditorEdge
import jp.telvifen.type_editor.EditorPoint
import jp.telvifen.type_editor.IntPoint
import jp.telvifen.type_editor.LDRect
import java.awt.image.BufferedImage
import java.util.ArrayDeque
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * 画像の不透明な部分からメッシュ（頂点と辺）を作る。
 *
 * 1. [prepare]: アルファが閾値を超える画素をつながりごとに領域へ分け（[regionMap]）、小さな領域を捨てる。
 * 2. [analyze]: 領域の外側の距離（[primaryMap]）と内側の縁からの距離（[secondaryMap]）を求める。
 * 3. [segment]: 領域ごとに輪郭の画素列を作る（[regions]）。
 * 4. [generate]: 領域ごとに外周の点・内周の点・内部の点を置き、三角形に分けて辺にする。
 * 5. [finish]: 辺のできた領域を [result] にまとめる。
 *
 * 座標は画像の画素（左上原点）。
 */
class MeshEditor(
    val image: BufferedImage,
    var setting: PolygonMaker2_Setting,
    settingScale: Float,
    sizeRatio: Float
) {
    /** 一回の処理で使う設定（処理の始めに [setting] を写す） */
    var activeSetting: PolygonMaker2_Setting = setting

    /** 元の画像に対する作業画像の縮尺 */
    val sizeRatio: Double = sizeRatio.toDouble()

    /** 点の間隔の倍率 */
    val pointSpacing: Double = settingScale.toDouble()

    /** 画素ごとの領域の番号（0 は背景） */
    var regionMap: RegionMap = RegionMap(max(1, image.width), max(1, image.height))
        private set

    /**
     * 領域の外側で、いちばん近い領域の番号とそこからの距離（画素）。領域の中は番号と 0。
     * 点を外から領域へ寄せるのに使う（[EdgeTracer] の初めの段）。
     */
    var primaryMap: DistanceGrid = DistanceGrid(regionMap, false)
        private set

    /** 領域の内側で、領域の番号と縁からの距離（画素）。点を領域の奥へ進めるのに使う */
    var secondaryMap: DistanceGrid = DistanceGrid(regionMap, true)
        private set

    /** 領域ごとの輪郭と点 */
    var regions: PolygonTracer = PolygonTracer(primaryMap)
        private set

    /** 結果 */
    var result: Result = Result(emptyArray())
        private set

    /** 処理の結果（辺のできた領域） */
    class Result(val regions: Array<Region>)

    /** 輪郭上の位置（番号）を覚えた点 */
    class IndexedPoint(x: kotlin.Double, y: kotlin.Double, val index: Int) : EditorPoint(x, y)

    /**
     * analyze assigns a new grid object, so a reference taken before analyze runs keeps the old
     * grid.
     */
    fun innerDistanceGrid(): DistanceGrid = secondaryMap

    fun outerDistanceGrid(): DistanceGrid = primaryMap

    /** 有効な（捨てられていない）領域の番号 */
    private fun activeLabels(): List<Int> {
        // Before prepare sets regionInfos there are no labels. Entry 0 is the background, so
        // labels start at 1.
        val infos = regionMap.regionInfos ?: return emptyList()
        // Entries marked done are skipped, such as the regions prepare drops for a small alpha
        // sum.
        return (1 until infos.size).filter { infos[it] != null && !infos[it].done }
    }

    //------------------------------------------------------------
    // pipeline
    //------------------------------------------------------------

    /**
     * アルファが threshAlpha を超える画素を8近傍のつながりで領域に分ける。アルファの合計が
     * ignoreAlphaArea 以下の領域は捨てる。
     */
    fun prepare() {
        val w = max(1, image.width)
        val h = max(1, image.height)
        // Pixels are ARGB ints row by row, and the alpha is the top byte, read with ushr 24.
        val pixels = IntArray(w * h)
        image.getRGB(0, 0, image.width, image.height, pixels, 0, image.width)
        val threshold = activeSetting.threshAlpha
        val map = RegionMap(w, h)
        val infos = ArrayList<RegionMap.RegionInfo>()
        // The background entry is added first and marked done, so the entry at each index belongs
        // to the label of the same number.
        infos.add(map.RegionInfo().apply { done = true })
        val queue = ArrayDeque<Int>()
        val visited = BooleanArray(w * h)
        var label = 0
        for (start in 0 until w * h) {
            // A pixel starts a new region only if its alpha is above the threshold and no earlier
            // fill has labelled it.
            if ((pixels[start] ushr 24) <= threshold || map.labels[start].toInt() != 0 || visited[start]) continue
            // Labels are stored as shorts, so after 65534 regions the scan stops and pixels not
            // yet reached stay at label 0.
            if (label >= 65534) break
            label++
            val info = map.RegionInfo()
            var minX = w
            var minY = h
            var maxX = -1
            var maxY = -1
            // The seed is labelled before it is queued, and each neighbour is labelled when it is
            // queued, so no pixel enters the queue twice.
            map.labels[start] = label.toShort()
            queue.add(start)
            while (queue.isNotEmpty()) {
                val p = queue.poll()
                visited[p] = true
                val x = p % w
                val y = p / w
                info.pixelCount++
                info.weightSum += (pixels[p] ushr 24).toLong()
                minX = min(minX, x); maxX = max(maxX, x)
                minY = min(minY, y); maxY = max(maxY, y)
                // All eight neighbours join the region, so pixels that touch only at a corner
                // share a label.
                for (dy in -1..1) for (dx in -1..1) {
                    val nx = x + dx
                    val ny = y + dy
                    if (nx < 0 || ny < 0 || nx >= w || ny >= h) continue
                    val q = nx + ny * w
                    if (map.labels[q].toInt() == 0 && (pixels[q] ushr 24) > threshold) {
                        map.labels[q] = label.toShort()
                        queue.add(q)
                    }
                }
            }
            info.minX = minX
            info.minY = minY
            // The spans count both ends, so a region covering x 3..5 has a spanX of 3.
            info.spanX = maxX - minX + 1
            info.spanY = maxY - minY + 1
            // weightSum is the sum of alphas: ten pixels at alpha 200 weigh 2000, and they are
            // dropped when _ignoreAlphaArea is 2000 or more.
            if (info.weightSum <= activeSetting._ignoreAlphaArea) {
                // 小さな領域は背景に戻す
                for (y in minY..maxY) for (x in minX..maxX) {
                    // Only this label is cleared inside the bounding box, so other regions that
                    // overlap the box keep their labels.
                    if (map.labels[x + y * w].toInt() and 0xffff == label) map.labels[x + y * w] = 0
                }
                info.done = true
            }
            infos.add(info)
        }
        map.regionInfos = infos.toTypedArray()
        // nextLabel is one past the last label handed out, so with three regions it is 4.
        map.nextLabel = label + 1
        // The grids from before prepare were built on the old map, and analyze builds new ones
        // from this map.
        regionMap = map
    }

    /**
     * 領域の内外の距離を求める（縦横1、斜め√2 の近似、上限 250）。
     */
    fun analyze() {
        val w = regionMap.width
        val h = regionMap.height
        val inner = DistanceGrid(regionMap, true)
        val outer = DistanceGrid(regionMap, false)
        val labels = regionMap.labels
        // 内側: 別の番号（背景を含む）の画素からの距離
        val distIn = distanceField(w, h) { x, y ->
            val l = labels[x + y * w].toInt() and 0xffff
            // Pixels on the image border also seed the field, so a region that touches the border
            // is measured from the border as well as from its other edges.
            l == 0 || (x > 0 && (labels[x - 1 + y * w].toInt() and 0xffff) != l) ||
                (x < w - 1 && (labels[x + 1 + y * w].toInt() and 0xffff) != l) ||
                (y > 0 && (labels[x + (y - 1) * w].toInt() and 0xffff) != l) ||
                (y < h - 1 && (labels[x + (y + 1) * w].toInt() and 0xffff) != l) ||
                x == 0 || y == 0 || x == w - 1 || y == h - 1
        }
        // 外側: 領域の画素からの距離と、その領域の番号
        val nearest = IntArray(w * h) { labels[it].toInt() and 0xffff }
        // nearest starts as each pixel's own label, and the passes carry the label of the closest
        // region pixel out into the background.
        val distOut = distanceField(w, h, nearest) { x, y -> (labels[x + y * w].toInt() and 0xffff) != 0 }
        for (y in 0 until h) {
            for (x in 0 until w) {
                val i = x + y * w
                val l = labels[i].toInt() and 0xffff
                if (l != 0) {
                    inner.setShortAt(x, y, l)
                    // distanceField caps distances at 250, so the stored value is always below
                    // 256.
                    inner.setByteAt(x, y, distIn[i].toInt())
                    outer.setShortAt(x, y, l)
                    // Inside a region the outer grid holds the region's own label and a distance
                    // of 0.
                    outer.setByteAt(x, y, 0)
                } else {
                    inner.setByteAt(x, y, 0)
                    outer.setShortAt(x, y, nearest[i])
                    outer.setByteAt(x, y, distOut[i].toInt())
                }
            }
        }
        // Both grids are stored only after they are fully filled.
        primaryMap = outer
        secondaryMap = inner
    }

    /**
     * 輪郭の画素列を領域ごとに作る。
     */
    fun segment() {
        // The tracer reads primaryMap, so segment must follow analyze; before analyze, primaryMap
        // is the grid made at construction.
        val tracer = PolygonTracer(primaryMap)
        for (label in activeLabels()) {
            val region = tracer.getRegion(label)
            region.setPoints(traceBoundary(label))
        }
        regions = tracer
    }

    /**
     * 領域ごとに点を置き、三角形に分けて辺を作る。
     */
    fun generate() {
        val progress = DefaultProgress()
        for (label in activeLabels()) {
            val info = regionMap.regionInfos[label]
            val region = regions.getRegion(label)
            // A region whose contour has fewer than three pixels gets no mesh; a single isolated
            // pixel, for example, traces to one pixel.
            if (region.points == null || region.points.size < 3) continue
            PolygonMakerFactory.create(this, label, regionMap, info).refine()
            // The first builder may leave the region without a usable ring, and such regions are
            // skipped before triangulation.
            if (region.outer == null || region.outer.size < 3) {
                continue
            }
            // The orientation is normalised and the cached vertex data reset before the second
            // builder triangulates.
            region.ensureCounterClockwise()
            refreshPolygon(region)
            PolygonMakerFactory2.create(this, label, progress).generate()
        }
    }

    /**
     * 辺のできた領域を [result] にする。
     */
    fun finish(progress: Progress?) {
        // A region counts as done only if it has a non-empty edge list and an outer ring.
        val done = regions.getRegions().filter { it.indexes != null && it.indexes.isNotEmpty() && it.outer != null }
        progress?.setMessage("mesh : ${done.size} regions")
        result = Result(done.toTypedArray())
    }

    //------------------------------------------------------------
    // operations used by the polygon builders (PolygonBridge)
    //------------------------------------------------------------

    /** 輪郭の長さ（画素） */
    fun measureLength(polygon: Region, label: Int, margin: Int, rect: LDRect): Double {
        val pts = polygon.points ?: return 0.0
        var len = 0.0
        for (i in pts.indices) {
            val a = pts[i]
            val b = pts[(i + 1) % pts.size]
            // The length sums the steps between successive pixels, closing back to the first; a
            // 2x2 block traced as four pixels measures 4.
            len += hypot((b.x - a.x).toDouble(), (b.y - a.y).toDouble())
        }
        return len
    }

    /**
     * 角が見つからない領域の外周を、輪郭を spacing ごとに区切った点で作る（少なくとも
     * minBoundsPointCount 点）。点は外へ margin だけ出す。
     *
     * @param threshold 角とみなす曲がり（ラジアン、ここでは使わない）
     * @param limit 輪郭の長さ
     */
    fun setBounds(polygon: Region, threshold: Double, spacing: Double, limit: Double, margin: Double) {
        val pts = polygon.points ?: return
        if (pts.isEmpty()) return
        // A 100-pixel contour at spacing 8 gives 12 points, unless _minBoundsPointCount is higher.
        // A spacing of zero or less uses the minimum alone.
        val count = max(activeSetting._minBoundsPointCount, if (spacing > 0) (limit / spacing).toInt() else 0)
        val outer = ArrayList<EditorPoint>()
        for (k in 0 until count) {
            // Points are spread evenly over the contour pixels, with the product taken in Long;
            // with 40 pixels and 12 points, k = 5 picks pixel 200 / 12 = 16.
            val idx = (k.toLong() * pts.size / count).toInt()
            outer.add(IndexedPoint(pts[idx].x.toDouble(), pts[idx].y.toDouble(), idx))
        }
        offsetOutward(outer, margin)
        polygon.outer = outer
    }

    /**
     * 外周の点をならす（角の点 guides は動かさない）。ならした後、外へ margin だけ出す。
     */
    fun smoothPolygons(points: ArrayList<EditorPoint>, margin: Double, contour: Array<EditorEdge>?, guides: HashSet<EditorEdge>) {
        // A point stays fixed when some guide edge has exactly its coordinates, compared as
        // doubles.
        val fixed = points.map { p ->
            guides.any { it.x.toDouble() == p.x && it.y.toDouble() == p.y }
        }
        repeat(max(0, activeSetting._boundsPolygonAveLoop)) {
            // Each pass reads from a copy, so every point is averaged from where its neighbours
            // were in the previous pass, not from where they have just moved.
            val copy = points.map { EditorPoint(it.x, it.y) }
            for (i in points.indices) {
                if (fixed[i] || points.size < 3) continue
                val prev = copy[(i - 1 + copy.size) % copy.size]
                val next = copy[(i + 1) % copy.size]
                // Weights are 1-2-1: neighbours at x 0 and 4 with the point at 1 move it to (0 + 4
                // + 2) / 4 = 1.5.
                points[i].setLocation((prev.x + next.x + copy[i].x * 2) / 4, (prev.y + next.y + copy[i].y * 2) / 4)
            }
        }
        offsetOutward(points, margin)
    }

    /** 前の点から minDistance 未満の点を除く */
    fun scalePoints(points: ArrayList<EditorPoint>, minDistance: Double) {
        if (points.size < 2) return
        val kept = ArrayList<EditorPoint>()
        for (p in points) {
            // The first point is always kept, and a later point is dropped if it is within
            // minDistance of the last kept point.
            if (kept.isEmpty() || kept.last().distance(p) >= minDistance) kept.add(p)
        }
        // The ring closes on itself, so the last point is also dropped when it lies within
        // minDistance of the first, provided more than two points were kept.
        if (kept.size > 2 && kept.first().distance(kept.last()) < minDistance) kept.removeAt(kept.size - 1)
        // The list is changed in place, so callers holding it see the thinned points.
        points.clear()
        points.addAll(kept)
    }

    /** 点を画像の範囲に収める */
    fun updatePoints(points: ArrayList<EditorPoint>) {
        // Bounds are the last pixel index, so on a map 100 pixels wide x is clamped to 0..99.
        val w = (regionMap.width - 1).toDouble()
        val h = (regionMap.height - 1).toDouble()
        for (p in points) {
            p.setLocation(p.x.coerceIn(0.0, w), p.y.coerceIn(0.0, h))
        }
    }

    /**
     * 領域の内部に、密度 density（1画素あたりの点の数）で点を置く。外周から margin より内側だけに置く。
     */
    fun adjustPoint(polygon: Region, label: Int, density: Double, margin: Double, rect: LDRect) {
        if (polygon.outer == null || polygon.outer.size < 3 || density <= 0.0) return
        // A density of 0.04 gives a grid step of 5 pixels, which is one point per 25 pixels.
        val step = 1.0 / sqrt(density)
        val list = ArrayList<EditorPoint>()
        // The margin is passed negated and at least 1 in size, so a margin of 0.5 becomes -1 and a
        // margin of 3 becomes -3.
        PolygonPointCollector.collectGridPoints(this, label, -max(1.0, margin), polygon, rect, false, step, list)
        polygon.setExtra(list)
    }

    /**
     * 輪郭の各画素での曲がり（ラジアン、左曲がりが正）。前後 interval 画素の向きの差を、
     * aveLoop 回ならす。
     */
    fun computeSamples(contour: Array<EditorEdge>?, interval: Int, aveLoop: Int): DoubleArray {
        val pts = contour ?: return DoubleArray(0)
        val n = pts.size
        // A contour of fewer than three pixels gives all-zero curvature.
        if (n < 3) return DoubleArray(n)
        // The reach is capped at a third of the contour so the two neighbours never coincide with
        // each other or with the point; an interval of 10 on 12 pixels gives 4.
        val d = max(1, min(interval, n / 3))
        var samples = DoubleArray(n) { i ->
            val p = pts[i]
            val a = pts[(i - d + n) % n]
            val b = pts[(i + d) % n]
            // a1 is the direction arriving at the point and a2 the direction leaving it.
            val a1 = atan2((p.y - a.y).toDouble(), (p.x - a.x).toDouble())
            val a2 = atan2((b.y - p.y).toDouble(), (b.x - p.x).toDouble())
            var diff = a2 - a1
            // Wrapping keeps the difference in -π..π, so going from 170° to -170° counts as +20°,
            // not -340°.
            while (diff > Math.PI) diff -= 2 * Math.PI
            while (diff < -Math.PI) diff += 2 * Math.PI
            diff
        }
        repeat(max(0, aveLoop)) {
            val s = samples
            // Each pass is a circular 1-2-1 average, so the first and last pixels are smoothed
            // with each other.
            samples = DoubleArray(n) { i -> (s[(i - 1 + n) % n] + s[i] * 2 + s[(i + 1) % n]) / 4 }
        }
        return samples
    }

    /**
     * 輪郭の画素 edge を点として points に加える（index が負なら末尾に）。加えた画素は edges に記録する。
     *
     * @param contourIndex 輪郭の上での位置
     */
    fun applyEdgeFilter(points: ArrayList<EditorPoint>, index: Int, edge: EditorEdge?, contourIndex: Int, edges: HashSet<EditorEdge>) {
        if (edge == null) return
        // The point keeps its place on the contour through contourIndex.
        val p = IndexedPoint(edge.x.toDouble(), edge.y.toDouble(), contourIndex)
        // An index that is negative or past the end appends the point instead of throwing.
        if (index < 0 || index > points.size) points.add(p) else points.add(index, p)
        edges.add(edge)
    }

    /**
     * 領域の全ての点（外周・内周・内部）をドロネー分割し、外周の内側の三角形の辺を indexes にする。
     */
    fun setPolygonOption(region: Region, label: Int, progress: Progress?) {
        // The vertex data is reset before getVertexList reads it, so the points in the current
        // outer, hole and extra lists are used.
        refreshPolygon(region)
        val vertices = region.getVertexList()
        if (vertices.size < 3 || region.outer == null) {
            // Too few points or no outer ring give an empty edge list rather than null, and finish
            // then leaves the region out.
            region.indexes = IntArray(0)
            return
        }
        progress?.setMessage("triangulate region $label")
        val points = vertices.map { GVector2(it.x.toFloat(), it.y.toFloat()) }
        // The outer ring's points lead the vertex list, so indexes 0 up to the outer count form
        // the loop.
        val outerLoop = IntArray(min(region.getOuterCount(), points.size)) { it }
        // A triangle is kept when its centroid lies inside the outer ring, which drops triangles
        // spanning concave notches; when the loop has fewer than three points, every triangle is
        // kept.
        val triangles = EditableMeshUtil.delaunay(points).filter { t ->
            val cx = (points[t[0]].x + points[t[1]].x + points[t[2]].x) / 3f
            val cy = (points[t[0]].y + points[t[1]].y + points[t[2]].y) / 3f
            outerLoop.size < 3 || EditableMeshUtil.isInside(points, outerLoop, cx, cy)
        }
        // Each undirected edge is keyed as (smaller shl 32) or larger, so an edge shared by two
        // triangles is stored once, in first-seen order; vertices 7 and 3 give the key 3 shl 32 or
        // 7.
        val edges = LinkedHashSet<Long>()
        for (t in triangles) {
            for (k in 0..2) {
                val a = min(t[k], t[(k + 1) % 3])
                val b = max(t[k], t[(k + 1) % 3])
                edges.add(a.toLong() shl 32 or b.toLong())
            }
        }
        region.triangles = triangles.toTypedArray()
        // indexes holds each edge as two consecutive entries, with the smaller vertex first.
        region.indexes = IntArray(edges.size * 2).also { arr ->
            edges.forEachIndexed { i, e ->
                arr[i * 2] = (e shr 32).toInt()
                arr[i * 2 + 1] = (e and 0xffffffffL).toInt()
            }
        }
    }

    /** 領域の点の並び（外周・内周・内部）を作り直す */
    fun refreshPolygon(region: Region) {
        // The cached vertices and counts are reset to null and -1, and missing hole and extra
        // lists become empty lists.
        region.vertices = null
        region.outerCount = -1
        region.outerAndHoleCount = -1
        if (region.holes == null) region.holes = ArrayList()
        if (region.extra == null) region.extra = ArrayList()
    }

    //------------------------------------------------------------
    // helpers
    //------------------------------------------------------------

    /** 点列（輪）を、それぞれの位置での外向きの法線の方へ margin だけ動かす */
    private fun offsetOutward(points: ArrayList<EditorPoint>, margin: Double) {
        // A margin of zero or fewer than three points leaves the list unchanged.
        if (margin == 0.0 || points.size < 3) return
        // 面積の符号で向きを知り、外向きをそろえる
        var area = 0.0
        for (i in points.indices) {
            val a = points[i]
            val b = points[(i + 1) % points.size]
            // The shoelace sum gives twice the signed area, and its sign tells the winding; a zero
            // area is treated as negative.
            area += a.x * b.y - b.x * a.y
        }
        val sign = if (area > 0) 1.0 else -1.0
        // The copy keeps each point's tangent based on its neighbours' positions before any of
        // them move.
        val copy = points.map { EditorPoint(it.x, it.y) }
        for (i in points.indices) {
            val prev = copy[(i - 1 + copy.size) % copy.size]
            val next = copy[(i + 1) % copy.size]
            // The tangent runs from the previous to the next point: with prev (0,0), next (2,0), a
            // margin of 1 and a positive area, the point moves by (0, -1).
            val tx = next.x - prev.x
            val ty = next.y - prev.y
            val len = hypot(tx, ty)
            // When the two neighbours coincide there is no direction to use, so that point stays
            // where it is.
            if (len == 0.0) continue
            // 反時計回り（面積が正）の輪では (ty, -tx) が外向き
            points[i].setLocation(copy[i].x + sign * ty / len * margin, copy[i].y - sign * tx / len * margin)
        }
    }

    /**
     * 領域 label の外側の輪郭を、ムーア近傍の追跡でたどる（時計回り、画素の並び）。
     */
    private fun traceBoundary(label: Int): Array<IntPoint> {
        val w = regionMap.width
        val h = regionMap.height
        // Pixels outside the image count as not in the region, so the tracer never leaves the map.
        fun at(x: Int, y: Int) = x in 0 until w && y in 0 until h && regionMap.getLabel(x, y) == label
        var start: IntPoint? = null
        // The start is the first labelled pixel in row order, so no pixel of the region lies above
        // it.
        loop@ for (y in 0 until h) for (x in 0 until w) {
            if (at(x, y)) {
                start = IntPoint(x, y)
                break@loop
            }
        }
        val s = start ?: return emptyArray()
        // 8方向（右から時計回り、画面の下が +y）
        val dx = intArrayOf(1, 1, 0, -1, -1, -1, 0, 1)
        val dy = intArrayOf(0, 1, 1, 1, 0, -1, -1, -1)
        val result = ArrayList<IntPoint>()
        var cx = s.x
        var cy = s.y
        // Starting with dir 7 makes the first search begin at (7 + 6) % 8 = 5, which is up-left,
        // where no region pixel can be.
        var dir = 7
        // The step limit of 4·w·h ends the loop on a contour that never returns to its start
        // pixel.
        val maxSteps = w * h * 4
        var steps = 0
        do {
            result.add(IntPoint(cx, cy))
            var found = false
            // 前に来た向きの少し手前から時計回りに探す
            var d = (dir + 6) % 8
            for (k in 0 until 8) {
                val nx = cx + dx[d]
                val ny = cy + dy[d]
                if (at(nx, ny)) {
                    cx = nx
                    cy = ny
                    dir = d
                    found = true
                    break
                }
                d = (d + 1) % 8
            }
            steps++
        } while (found && !(cx == s.x && cy == s.y) && steps < maxSteps)
        return result.toTypedArray()
    }

    /**
     * seed(x, y) が true の画素からの距離（2パスの面取り距離、上限 250）。nearest を渡すと、
     * いちばん近い元の画素の値をそこへ伝える。
     */
    private fun distanceField(w: Int, h: Int, nearest: IntArray? = null, seed: (Int, Int) -> Boolean): FloatArray {
        val inf = 1e9f
        // Unreached pixels start at 1e9 so that any real path is shorter.
        val d = FloatArray(w * h) { i -> if (seed(i % w, i / w)) 0f else inf }
        val diag = sqrt(2.0).toFloat()
        // relax copies the source's nearest value along with the shorter distance.
        fun relax(i: Int, j: Int, cost: Float) {
            if (d[j] + cost < d[i]) {
                d[i] = d[j] + cost
                if (nearest != null) nearest[i] = nearest[j]
            }
        }
        // The forward pass looks left, up, up-left and up-right, and the backward pass covers the
        // other four directions, so the two sweeps reach all eight.
        for (y in 0 until h) for (x in 0 until w) {
            val i = x + y * w
            if (x > 0) relax(i, i - 1, 1f)
            if (y > 0) {
                relax(i, i - w, 1f)
                if (x > 0) relax(i, i - w - 1, diag)
                if (x < w - 1) relax(i, i - w + 1, diag)
            }
        }
        for (y in h - 1 downTo 0) for (x in w - 1 downTo 0) {
            val i = x + y * w
            if (x < w - 1) relax(i, i + 1, 1f)
            if (y < h - 1) {
                relax(i, i + w, 1f)
                if (x < w - 1) relax(i, i + w + 1, diag)
                if (x > 0) relax(i, i + w - 1, diag)
            }
        }
        // Capping makes a pixel 300 away, or one with no seed at all (1e9), read as 250.
        for (i in d.indices) d[i] = min(d[i], 250f)
        return d
    }

    /**
     * Both flags are read once from system properties when the companion is first initialised.
     * Only the presence of the property matters, not its value.
     */
    companion object {
        /** 途中の結果を確かめるための表示をする（-DPOLYGON_MAKER_DEBUG） */
        val DEBUG: Boolean = System.getProperty("POLYGON_MAKER_DEBUG") != null

        /** 処理の経過を書き出す（-DPOLYGON_MAKER_TRACE） */
        val TRACE: Boolean = System.getProperty("POLYGON_MAKER_TRACE") != null
    }
}
