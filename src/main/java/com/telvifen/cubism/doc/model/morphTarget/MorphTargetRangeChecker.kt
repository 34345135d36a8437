/*
 * Tests whether a source's grid keyform points stay inside a warp axis's range once they are
 * pushed along it by the largest positive morph-target offsets. isWithinLimit drives the test. For
 * each point index it sums, over the bound parameters, the largest increase any morph target gives
 * over the base form. It scales that sum, adds it to every grid keyform's projected coordinate,
 * and fails on the first out-of-range value. Point arrays are cached per form guid for the
 * checker's lifetime.
 */
package com.telvifen.cubism.doc.model.morphTarget

import com.telvifen.cubism.doc.model.ACForm
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.deformer.warp.WarpAxis
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.type.CFormGuid
import com.telvifen.type.CParameterGuid

class MorphTargetRangeChecker(private val source: ACParameterControllableSource) {

    /**
     * Keyed by form guid, so a form whose points change after first use keeps returning its old
     * positions.
     */
    private val vectorCache = HashMap<CFormGuid, Array<GVector2>>()

    fun isWithinLimit(axis: WarpAxis): Boolean {
        if (this.source.keyformMorphTargetSet.morphTargets.isEmpty()) {
            return true
        } else {
            // A source whose morph-target form cannot be found counts as within limit, the same as
            // one with no targets.
            val keyformDrawable = KeyFormMorphTarget.findForm(this.source) ?: return true
            val points = getCachedPoints(keyformDrawable)
            val deformedKeyforms = getGridKeyforms().map { getCachedPoints(it) }
            // Indices come from the base form, so every grid keyform needs at least as many points
            // or form[i] throws.
            points.indices.forEach { i ->
                val offset = getScaledOffset(i, axis)
                val offsetMax = deformedKeyforms.map { form ->
                    val vec = form[i]
                    val v = axis.project(vec)
                    v + offset
                }
                if (offsetMax.any { offsetVal ->
                        axis.isOutOfRange(offsetVal)
                }) {
                    return false
                }
            }
            return true
        }
    }

    fun getPoints(keyformDrawable: ACForm): Array<GVector2> = getCachedPoints(keyformDrawable)

    private fun getVectorAt(keyformDrawable: ACForm, i: Int): GVector2 {
        return getPoints(keyformDrawable)[i]
    }

    private fun getTransformedOffset(
        keyformDrawable: ACForm,
        i: Int,
        axis: WarpAxis
    ): Float {
        return axis.projectOnAxis(getVectorAt(keyformDrawable, i))
    }

    private fun getMaxOffsetForParameter(
        parameter: CParameterGuid,
        i: Int,
        axis: WarpAxis
    ): Float {
        val keyFormDrawable = KeyFormMorphTarget.findForm(this.source) ?: return 0f
        val morphees = this.source.keyformMorphTargetSet.getMorphTargetList(parameter)
            .mapNotNull { it.keyform }

        val baseOffset = getTransformedOffset(keyFormDrawable, i,
            axis)
        // Takes the largest offset relative to the base and clamps negatives to 0; for example,
        // offsets 0.2 and -0.5 give 0.2, and -0.1 alone gives 0.
        val offsetMin = morphees.map { keyformMorphTarget ->
            getTransformedOffset(keyformMorphTarget, i, axis) - baseOffset
        }.maxOrNull() ?: 0.0f
        return if (offsetMin > 0.0f) offsetMin else 0.0f
    }

    fun getScaledOffset(i: Int, axis: WarpAxis): Float {
        return this.sumOffsets(i, axis) * axis.scale()
    }

    private fun sumOffsets(i: Int, axis: WarpAxis): Float {
        // Each bound parameter adds its own clamped maximum, so parameters with 0.2 and 0.3 give
        // 0.5 before scaling.
        return this.source.keyformMorphTargetSet.boundParameterGuids.map {
            getMaxOffsetForParameter(it, i, axis)
        }.sum()
    }

    private fun getCachedPoints(form: ACForm): Array<GVector2> {
        return this.vectorCache.getOrPut(form.guid) {
            form.allPointRef.map { it.pos }.toTypedArray()
        }
    }

    fun getGridKeyforms(): List<ACForm> =
        this.source.keyformGridSource.keyformsOnGrid.map {
            this.source.getKeyForm(it.formGuid())
        }

}
