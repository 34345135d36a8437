package com.telvifen.cubism.doc.model.deformer.autoface

import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.undo.GroupUndo

/**
 * Builds the slider contexts of the face parts, in the order the dialog lists them.
 */
object FaceMapBuilder {
    /**
     * [xValues] and [yValues] give the starting values of the primary and secondary sliders. The
     * brow's primary slider starts disabled and follows the eye's (its check box starts checked).
     */
    fun build(
        controller: AutoFaceController,
        editMode: CModelingEditMode_Main,
        xValues: Map<FaceSliderPart, Int>,
        yValues: Map<FaceSliderPart, Int>
    ): Map<FaceSliderPart, FaceContext> {
        // Forwards slider applies and commits to the controller.
        val owner = object : FaceDeformer {
            override fun applyTargets(parts: Array<FacePart>, undo: GroupUndo) = controller.applyParts(parts, undo)
            override fun refresh() = controller.captureValues()
        }

        // A part with no starting value begins at 10.
        fun context(part: FaceSliderPart, primaryEnabled: Boolean = true, primaryParent: RefreshTask? = null) = FaceContext(
            owner, editMode, part,
            isPrimaryEnabled = primaryEnabled,
            isSecondaryEnabled = true,
            primaryInitialValue = xValues[part] ?: 10,
            secondaryInitialValue = yValues[part] ?: 10,
            primaryParent = primaryParent
        )

        // Built before the loop because the eye's context takes this context's primary slider as
        // its primaryParent.
        val brow = context(FaceSliderPart.BROW, primaryEnabled = false)
        // LinkedHashMap keeps FaceSliderPart order for the dialog.
        val map = LinkedHashMap<FaceSliderPart, FaceContext>()
        for (part in FaceSliderPart.entries) {
            map[part] = when (part) {
                FaceSliderPart.BROW -> brow
                FaceSliderPart.EYE -> context(part, primaryParent = brow.getPrimarySlider())
                else -> context(part)
            }
        }
        return map
    }
}
