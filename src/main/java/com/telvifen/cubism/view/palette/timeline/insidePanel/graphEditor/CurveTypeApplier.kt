/*
 * Sets a fixed curve type on an attribute's sequence at a given frame through
 * GraphEditor.setCurveType_exe and forces the sequence to update, doing nothing when the value
 * data is not a CMutableSequence.
 */
package com.telvifen.cubism.view.palette.timeline.insidePanel.graphEditor

import com.telvifen.cubism.doc.animation.movie.effect.attr.CMvAttrF
import com.telvifen.cubism.doc.animation.movie.effect.attr.value.CCurveType
import com.telvifen.cubism.doc.animation.movie.effect.attr.value.CMutableSequence

internal class CurveTypeApplier(
    private val curveType: CCurveType
) : (Pair<CMvAttrF, Int>) -> Unit {

    override fun invoke(values: Pair<CMvAttrF, Int>) {
        val (attrF, frame) = values

        val sequence = attrF.valueData as? CMutableSequence ?: return

        GraphEditor.setCurveType_exe(curveType, sequence, frame)
        sequence.forceUpdate()
    }
}
