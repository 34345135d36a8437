/*
 * Reports whether a source's morph targets stay within range on every warp axis, using one range
 * checker that all axes share.
 */
package com.telvifen.cubism.doc.model.morphTarget

import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.deformer.warp.WarpAxis

object MorphTargetDeformerScan {

    fun isValidForAllDeformers(source: ACParameterControllableSource): Boolean {
        val rangeChecker = MorphTargetRangeChecker(source)
        return WarpAxis.values().all { axis ->
            rangeChecker.isWithinLimit(axis)
        }
    }
}
