/*
 * Gives triangulation algorithms a shared GTriangulation and a cancellable process step. After a
 * subclass fills the triangle list, removeOutsideTriangles can trim it to the outline polygons.
 */
package com.telvifen.graphics3d.editableMesh.triangulation

import com.telvifen.graphics3d.type.GVector2
import com.telvifen.util.cancel.CancelToken

abstract class TriangulationBase {

    val triangulation = GTriangulation()

    abstract fun process(token: CancelToken)

    fun removeOutsideTriangles() {
        // Without outlines, every triangle is kept.
        val outlines = triangulation.outlineIndices ?: return
        val i = triangulation.triangleList.iterator()
        while (i.hasNext()) {
            val tri = i.next()
            val p0 = tri.vertexA
            val p1 = tri.vertexB
            val p2 = tri.vertexC

            // A triangle is kept only when its centroid lies inside at least one outline polygon;
            // each outline is a loop of indices into points.
            val centroid = GVector2(
                (p0.x + p1.x + p2.x) / 3,
                (p0.y + p1.y + p2.y) / 3
            )
            val included = outlines.any { indices ->
                GeometryUtil.isPointInPolygon(triangulation.points!!, indices, centroid)
            }
            if (!included) {
                i.remove()
            }
        }
    }
}
