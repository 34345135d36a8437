package com.telvifen.graphics.image.polygonMaker2

import jp.telvifen.type_editor.EditorEdge
import jp.telvifen.type_editor.EditorPoint
import jp.telvifen.type_editor.LDRect
import jp.lanlanex.framework.progress.Progress

/**
 * Forwards polygon and point editing calls to [editor].
 */
class PolygonBridge(private val editor: MeshEditor) {

    /**
     * Looks the region up by position in the editor's region list.
     */
    fun getPolygon(index: Int): Region = editor.regions.getRegion(index)

    fun measureLength(
        polygon: Region, p1: Int, p2: Int, r: LDRect
    ): Double = editor.measureLength(polygon, p1, p2, r)

    fun setBounds(
        polygon: Region, left: Double, top: Double, right: Double, bottom: Double
    ) = editor.setBounds(polygon, left, top, right, bottom)

    fun smoothPolygons(
        points: ArrayList<EditorPoint>, display: Double,
        bounds: Array<EditorEdge>?, updateEdges: HashSet<EditorEdge>
    ) = editor.smoothPolygons(points, display, bounds, updateEdges)

    fun scalePoints(points: ArrayList<EditorPoint>, factor: Double) = editor.scalePoints(points, factor)

    fun updatePoints(points: ArrayList<EditorPoint>) = editor.updatePoints(points)

    fun adjustPoint(
        polygon: Region, index: Int, x: Double, y: Double,
        rect: LDRect
    ) = editor.adjustPoint(polygon, index, x, y, rect)

    /**
     * Uses the editor setting's point interval and bounds polygon averaging loop count.
     */
    fun computeSamples(bounds: Array<EditorEdge>?): DoubleArray =
        editor.computeSamples(
            bounds, editor.setting._tmp_pointInterval, editor.setting._boundsPolygonAveLoop
        )

    /**
     * The point list, index, optional edge and edge set all pass through unchanged to the editor.
     */
    fun applyEdgeFilter(points: ArrayList<EditorPoint>, index: Int, edge: EditorEdge?, d: Int, edges: HashSet<EditorEdge>) = editor.applyEdgeFilter(points, index, edge, d, edges)

    /**
     * [progress] may be null and is passed on as it is.
     */
    fun setPolygonOption(mg: Region, s: Int, progress: Progress?) = editor.setPolygonOption(mg, s, progress)

    fun refreshPolygon(polygon: Region) = editor.refreshPolygon(polygon)

    companion object {

        /**
         * Maps each point to its index when it is a [MeshEditor.IndexedPoint], or to null otherwise, keeping the order of [points].
         */
        fun collectIndices(points: ArrayList<EditorPoint>): List<Int?> {
            val list = ArrayList<Int?>(points.size)
            for (p in points) {
                // A safe cast, so points of any other type become null entries instead of
                // throwing.
                val ip = p as? MeshEditor.IndexedPoint
                // The result always has one entry per point, so positions line up with [points].
                list.add(ip?.index)
            }
            return list
        }

        /**
         * The contour index each anchor was taken from ([MeshEditor.applyEdgeFilter] makes them
         * [MeshEditor.IndexedPoint]s); null for an anchor that carries no index.
         */
        fun anchorIndices(anchors: List<EditorPoint>): Array<Int?> =
            anchors.map { (it as? MeshEditor.IndexedPoint)?.index }.toTypedArray()
    }
}
