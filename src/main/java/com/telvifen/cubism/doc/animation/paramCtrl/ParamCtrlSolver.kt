package com.telvifen.cubism.doc.animation.paramCtrl

import com.telvifen.cubism.doc.animation.paramCtrl.paramCtrlMarker.AParamCtrlMarkerSource
import com.telvifen.cubism.doc.animation.paramCtrl.track.ParamCtrlTrackInstance
import com.telvifen.cubism.doc.model.id.CParameterId
import com.telvifen.graphics3d.type.GVector2

/**
 * Moves a marker by solving the parameters it controls with the track instance's
 * [JacobianCalculator]: the model is updated for each trial, as little as the marker needs.
 */
internal object ParamCtrlSolver {

    /** Sets the parameters of [marker] on [trackInstance] so that its first point comes to [target]. */
    fun moveMarker(marker: AParamCtrlMarkerSource, trackInstance: ParamCtrlTrackInstance, target: GVector2) {
        val source = trackInstance.controllableTrackSource
        val paramSet = trackInstance.parameterSet
        // Parameters missing from the instance's set are dropped. If none remain, nothing moves.
        val ids: List<CParameterId> = marker.controlParamIds.filter { paramSet[it] != null }
        if (ids.isEmpty()) return
        val sources = ids.map { source.parameterSourceSet[it] }
        // Only points owned by drawables narrow the model update.
        val drawables = marker.paramCtrlPoints.mapNotNull { it.ownerObjectId as? com.telvifen.cubism.doc.model.id.CDrawableId }.distinct()
        val related = drawables.flatMap { source.getRelatedObjectIdList(it) }.distinct()
        val deformers = related.filterIsInstance<com.telvifen.cubism.doc.model.id.CDeformerId>()
        val affecters = related.filterIsInstance<com.telvifen.cubism.doc.model.id.CAffecterId>()
        // Non-null, because of the filter above.
        val initial = DoubleArray(ids.size) { paramSet[ids[it]]!!.value.toDouble() }
        // A parameter without a source has no range limit.
        val min = DoubleArray(ids.size) { sources[it]?.getRangeMin()?.toDouble() ?: -Double.MAX_VALUE }
        val max = DoubleArray(ids.size) { sources[it]?.getRangeMax()?.toDouble() ?: Double.MAX_VALUE }
        // Each call writes its trial values into the parameter set and updates the model, leaving
        // them there.
        val evaluate = { values: DoubleArray ->
            ids.forEachIndexed { i, id -> paramSet.setValue(id, values[i].toFloat()) }
            trackInstance.minimumUpdateModel(paramSet, drawables, deformers, affecters)
            val p = marker.getMarkerPositions(trackInstance).firstOrNull() ?: GVector2(0f, 0f)
            doubleArrayOf(p.x.toDouble(), p.y.toDouble())
        }
        val solved = trackInstance.jacPCCalculator.solve(initial, min, max, doubleArrayOf(target.x.toDouble(), target.y.toDouble()), evaluate)
        // Evaluating once more leaves the parameter set and model at the solved values rather than
        // at the last trial, which may be a finite-difference probe with one parameter shifted by
        // delta.
        evaluate(solved)
    }
}
