/*
 * Builds the outer ring of a region from its candidate points, keeping a point only once it is far
 * enough from the last kept one. If too few points survive, the region is handed to
 * AutoPolygonMaker.
 */
package com.telvifen.graphics.image.polygonMaker2

import jp.telvifen.type_editor.EditorPoint
import kotlin.math.sqrt

/**
 * 輪郭の線がそのまま多角形になる領域（細い線など、[PolygonMaker.createPolygon] が形を見つけたもの）の
 * 外周を、その形の点を間引いて作る。内部の点は普通の領域と同じく密度で置く。
 */
class ArtMeshItem(
    private val bridge: PolygonBridge,
    private val context: PolygonMakerContext,
    private val index: Int,
    private val candidate: PolygonCandidate
) : Refiner {

    override fun refine(): Boolean {
        val polygon = bridge.getPolygon(index)
        val points = candidate.points
        // Fewer than three candidate points cannot form a ring, so false is returned and the
        // polygon is left untouched.
        if (points.size < 3) return false
        // 外周の点の間隔は普通の領域と同じく外周の密度から決める
        val spacing = if (context.outerDensity != 0.0) {
            // With a scale of 2 and a density of 0.25, points end up at least 2 / 0.5 = 4 pixels
            // apart; a density of zero uses the scale alone.
            context.boundsIntervalScale / sqrt(context.outerDensity)
        } else {
            context.boundsIntervalScale
        }
        val outer = ArrayList<EditorPoint>()
        var last: EditorPoint? = null
        for ((i, p) in points.withIndex()) {
            val e = MeshEditor.IndexedPoint(p.x.toDouble(), p.y.toDouble(), i)
            // The first point is always kept, and later points only at spacing or more from the
            // last kept one; each kept point also records its position in the candidate list.
            if (last == null || last.distance(e) >= spacing) {
                outer.add(e)
                last = e
            }
        }
        // 点の間隔より短い線では外周ができないので、ほかの形と同じく領域の輪郭から作る
        if (outer.size < 3) return AutoPolygonMaker(bridge, context, PolygonParams(context, context.contours, context.contours.regionInfos[index]), index).refine()
        // Points are clamped into the image before they become the ring. Holes and extra points
        // start as empty lists.
        bridge.updatePoints(outer)
        polygon.outer = outer
        polygon.holes = ArrayList()
        polygon.extra = ArrayList()
        return true
    }
}
