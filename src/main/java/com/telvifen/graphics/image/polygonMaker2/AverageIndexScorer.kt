/*
 * Scores a point by the circular mean of the direction slots whose dirs entry equals index; no
 * match returns 0.0.
 */
package com.telvifen.graphics.image.polygonMaker2

import jp.telvifen.type_editor.EditorPoint

class AverageIndexScorer : BoundaryPointFinder() {

    override fun computeAngle(
        dirs: Array<Int?>,
        index: Int,
        point: EditorPoint,
        origin: EditorPoint
    ): Double {
        var avg = 0.0
        var count = 0
        for (i in dirs.indices) {
            val dir = dirs[i] ?: continue
            if (dir != index) continue
            count++
            val ni = if (i - avg < avg - (i - dirs.size)) i else i - dirs.size
            avg = if (count == 1) i.toDouble() else (avg * (count - 1) + ni) / count
        }
        return avg
    }
}
