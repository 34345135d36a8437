/*
 * Picks, among direction slots whose dirs entry equals index, the one whose neighbour lies most
 * nearly perpendicular to verticalDir as seen from origin, returning its slot number, or 0 when
 * none qualifies.
 */
package com.telvifen.graphics.image.polygonMaker2

import com.telvifen.graphics3d.type.GVector2
import jp.telvifen.type_editor.EditorPoint
import kotlin.math.abs

class PerpendicularIndexScorer(private val verticalDir: GVector2) : BoundaryPointFinder() {

    override fun computeAngle(
        dirs: Array<Int?>,
        index: Int,
        point: EditorPoint,
        origin: EditorPoint
    ): Double {
        var min = 1.0f
        var result = 0
        for (i in dirs.indices) {
            val dir = dirs[i] ?: continue
            if (dir != index) continue
            val vector = GVector2(
                (point.x + NEIGHBOR_DELTAS[i * 2] - origin.x).toFloat(),
                (point.y + NEIGHBOR_DELTAS[i * 2 + 1] - origin.y).toFloat()
            )
            if (vector.length() == 0.0f) continue
            // With verticalDir of unit length this is the absolute cosine of the angle, so 0 means
            // perpendicular; NEIGHBOR_DELTAS holds an x,y pair per slot, and ties go to the later
            // slot.
            val dot = abs(vector.x * verticalDir.x + vector.y * verticalDir.y) / vector.length()
            if (dot <= min) {
                min = dot
                result = i
            }
        }
        return result.toDouble()
    }
}
