/*
 * Sorts a model into one of five morph-target outcomes and turns that into a yes/no enhancement
 * answer. classify checks in a fixed order: first for a morph-target parameter, then for any
 * object that owns morph targets, then for an owner the utils deem enhanced. Last, it applies each
 * remaining target to its base keyform and tests the resulting form's draw order, opacity and
 * colors against near-zero tolerances. The first step that matches decides the result, so the
 * order of these checks sets which outcome wins.
 */
package com.telvifen.cubism.doc.model.morphTarget

import com.telvifen.cubism.doc.model.ACForm
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.deformer.warp.CWarpDeformerForm
import com.telvifen.cubism.doc.model.drawable.ACDrawableForm
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshForm
import com.telvifen.cubism.doc.model.drawable.artPath.CArtPathForm
import com.telvifen.type.CFloatColor
import com.telvifen.util.MathUtil
import kotlin.math.abs

object MorphTargetEnhancementChecker {

    /**
     * containsEnhancement is what hasEnhancedMorphTarget returns, and only the two enhanced
     * outcomes carry true.
     */
    enum class MorphTargetResult(val containsEnhancement: Boolean) {
        NO_MORPH_TARGET_PARAMETER(false),
        NO_MORPH_TARGET_OWNER(false),
        CONTAIN_ENHANCED_MORPHABLE_OBJECT(true),
        ABORIGINAL_MORPH_TARGET_HAS_ENHANCED_PROPERTY(true),
        ABORIGINAL_MORPH_TARGET_IS_NOT_ENHANCED(false),
    }

    fun hasEnhancedMorphTarget(source: CModelSource): Boolean {
        return classify(source).containsEnhancement
    }

    fun classify(source: CModelSource): MorphTargetResult {
        // Returns as soon as no parameter is flagged as a morph target, even if objects still list
        // targets.
        if (source.parameterSourceSet.none { it.isMorphTarget }) {
            return MorphTargetResult.NO_MORPH_TARGET_PARAMETER
        }

        val allObjects: List<ACParameterControllableSource> = source.allObjects
        val objectsWithMorphTargets = allObjects.filter {
            it.keyformMorphTargetSet.morphTargets.isNotEmpty()
        }
        if (objectsWithMorphTargets.isEmpty()) {
            return MorphTargetResult.NO_MORPH_TARGET_OWNER
        }

        // One enhanced owner is enough, and no per-target inspection happens in that case.
        val enhancedObjects = objectsWithMorphTargets.filter {
            MorphTargetUtils.isEnhancedObject(it)
        }
        if (enhancedObjects.isNotEmpty()) {
            return MorphTargetResult.CONTAIN_ENHANCED_MORPHABLE_OBJECT
        }

        // Reached only when no owner is enhanced, so this filter keeps the same objects as
        // objectsWithMorphTargets.
        val aboriginalObjects = objectsWithMorphTargets.filter {
            !MorphTargetUtils.isEnhancedObject(it)
        }
        for (object_ in aboriginalObjects) {
            for (morphTarget in object_.keyformMorphTargetSet.morphTargets) {
                if (isEnhancedTarget(morphTarget)) {
                    return MorphTargetResult.ABORIGINAL_MORPH_TARGET_HAS_ENHANCED_PROPERTY
                }
            }
        }

        return MorphTargetResult.ABORIGINAL_MORPH_TARGET_IS_NOT_ENHANCED
    }

    private fun isEnhancedTarget(target: KeyFormMorphTarget): Boolean {
        // A target that lacks its owner, base keyform or keyform counts as not enhanced instead of
        // failing.
        val owner = target.owner ?: return false
        val baseKeyform = target.baseKeyform ?: return false
        val keyform = target.keyform ?: return false

        return hasEnhancedForm(owner, baseKeyform, keyform)
    }

    private fun hasEnhancedForm(
        owner: ACParameterControllableSource,
        baseKeyform: ACForm,
        keyform: ACForm,
    ): Boolean {
        if (MorphTargetUtils.isEnhancedObject(owner)) {
            return true
        }

        val resultForm = MorphTargetApplier.applyTo(baseKeyform, keyform)
        // Only art mesh, art path and warp deformer forms are inspected, and any other form type
        // falls through to false.
        when (resultForm) {
            is CArtMeshForm, is CArtPathForm -> {
                val meshForm = resultForm as ACDrawableForm
                // Draw order must be exactly 0, opacity must be below MathUtil's epsilon in
                // magnitude, and the multiply and screen RGB values must be below 1/512. For
                // example, multiplyColor.r = 0.003 exceeds 0.00195 and counts as enhanced.
                if (!isZero(meshForm.drawOrder)
                    || !isWithin(meshForm.opacity, MathUtil.getEpsilon())
                    || !isZeroRgb(meshForm.multiplyColor)
                    || !isZeroRgb(meshForm.screenColor)
                ) {
                    return true
                }
                if (resultForm is CArtPathForm) {
                    // Each path point is checked too: opacity and width against the epsilon, and
                    // its full color, alpha included, against 1/512.
                    for (point in resultForm.positions) {
                        if (!isWithin(point.opacity, MathUtil.getEpsilon())
                            || !isWithin(point.width, MathUtil.getEpsilon())
                            || !isZeroColor(point.color)
                        ) {
                            return true
                        }
                    }
                }
            }

            is CWarpDeformerForm -> {
                if (!isWithin(resultForm.opacity, MathUtil.getEpsilon())
                    || !isZeroRgb(resultForm.multiplyColor)
                    || !isZeroRgb(resultForm.screenColor)
                ) {
                    return true
                }
            }
        }

        return false
    }

    private fun isZero(value: Int): Boolean {
        return value == 0
    }

    /**
     * The comparison is strict, so a value exactly equal to range is not within it.
     */
    private fun isWithin(value: Float, range: Float): Boolean {
        return abs(value) < range
    }

    /**
     * 1/512 ≈ 0.00195, the per-channel color tolerance.
     */
    private val tolerance = 1.0f / 512.0f

    private fun isZeroRgb(color: CFloatColor): Boolean {
        return isWithin(color.r, tolerance)
            && isWithin(color.g, tolerance)
            && isWithin(color.b, tolerance)
    }

    /**
     * Unlike isZeroRgb, alpha must also be near zero.
     */
    private fun isZeroColor(color: CFloatColor): Boolean {
        return isZeroRgb(color) && isWithin(color.a, tolerance)
    }
}
