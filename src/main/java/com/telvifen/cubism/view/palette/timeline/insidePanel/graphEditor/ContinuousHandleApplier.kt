/*
 * Applies a continuous handle to the key point at a given frame of an attribute's mutable
 * sequence, then forces the sequence to update; it ignores attributes whose value data is not a
 * CMutableSequence.
 */
package com.telvifen.cubism.view.palette.timeline.insidePanel.graphEditor

import com.telvifen.cubism.doc.animation.movie.effect.attr.CMvAttrF
import com.telvifen.cubism.doc.animation.movie.effect.attr.value.CMutableSequence

internal object ContinuousHandleApplier : (Pair<CMvAttrF, Int>) -> Unit {

    override fun invoke(values: Pair<CMvAttrF, Int>) {
        val (attrF, frame) = values

        val sequence = attrF.valueData as? CMutableSequence ?: return
        val pointIndex = sequence.getPointIndex(frame)

        sequence.applyContinuousHandle(pointIndex)
        sequence.forceUpdate()
    }
}
