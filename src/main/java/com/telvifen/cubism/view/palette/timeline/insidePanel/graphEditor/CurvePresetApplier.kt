/*
 * Applies a fixed curve preset target to an attribute's sequence at a given frame through
 * GraphEditor.setCurvePreset_exe, then forces an update; attributes without a CMutableSequence are
 * skipped.
 */
package com.telvifen.cubism.view.palette.timeline.insidePanel.graphEditor

import com.telvifen.cubism.doc.animation.movie.effect.attr.CMvAttrF
import com.telvifen.cubism.doc.animation.movie.effect.attr.value.CMutableSequence

internal class CurvePresetApplier(
    private val target: GraphEditor.CurvePresets.CurvePresetTarget
) : (Pair<CMvAttrF, Int>) -> Unit {

    override fun invoke(values: Pair<CMvAttrF, Int>) {
        val (attrF, frame) = values

        val sequence = attrF.valueData as? CMutableSequence ?: return

        GraphEditor.setCurvePreset_exe(target, sequence, frame)
        sequence.forceUpdate()
    }
}
