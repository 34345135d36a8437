/*
 * Writes tracked points for one face part as warp values at the stored grid size, but only when
 * that part is targeted and the tracker has points; refresh reinitializes the tracker's solver.
 */
package com.telvifen.cubism.doc.model.deformer.autoface

class AutoFaceBinding(
    private val key: FacePart,
    private val tracker: FacePointProvider,
    private val writer: AutoFaceLayout,
    private val gridSize: Pair<Int, Int>
) {
    fun getKey(): FacePart {
        return key
    }

    fun applyIfTargeted(parts: Array<FacePart>) {
        if (!parts.contains(key)) {
            return
        }
        val list = tracker.getPoints() ?: return
        writer.setWarpValues(key, gridSize, list)
    }

    fun refresh(part: FacePart) {
        tracker.initSolver(part)
    }
}
