/*
 * Finds deformer points by squared distance on the canvas. nearest returns the closest point, or
 * null for an empty list. inRange collects every point within a radius. Both get their distances
 * from distanced.
 */
package com.telvifen.cubism.doc.model.deformer

import com.telvifen.doc.selection.DistancedPoint
import com.telvifen.doc.selection.IPointRef
import com.telvifen.doc.selection.IPointRefEx
import com.telvifen.graphics3d.type.GVector2

/**
 * デフォーマの点をキャンバス上の位置で探す。
 */
internal object DeformerPoints {

    /** [posOnCanvas] にもっとも近い点 */
    fun nearest(points: List<IPointRefEx>, posOnCanvas: GVector2): DistancedPoint<IPointRefEx>? =
        points.map { distanced(it, posOnCanvas) }.minByOrNull { it.distanceSq }

    /** [posOnCanvas] から [range] の内にある点を [ret] に加える */
    fun inRange(points: List<IPointRefEx>, posOnCanvas: GVector2, range: Float, ret: List<DistancedPoint<IPointRef>>) {
        // The read-only ret is cast to a mutable list, so callers must pass a list that really is
        // mutable; the results are appended to it and it is not cleared.
        @Suppress("UNCHECKED_CAST")
        val out = ret as MutableList<DistancedPoint<IPointRef>>
        for (p in points) {
            val d = distanced(p, posOnCanvas)
            // Compares squared values, so no square root is needed; with range 3, a point offset
            // by (2, 2) has distanceSq 8 ≤ 9 and is kept.
            if (d.distanceSq <= range * range) out.add(d)
        }
    }

    private fun distanced(p: IPointRefEx, posOnCanvas: GVector2): DistancedPoint<IPointRefEx> {
        val pos = p.getPosOnCanvas()
        val dx = pos.x - posOnCanvas.x
        val dy = pos.y - posOnCanvas.y
        return DistancedPoint(p, pos, dx * dx + dy * dy)
    }
}
