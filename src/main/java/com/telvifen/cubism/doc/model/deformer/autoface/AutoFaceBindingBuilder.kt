package com.telvifen.cubism.doc.model.deformer.autoface

/**
 * Builds, for every face part that has a warp deformer, the bindings that write its two keyform
 * cells: the nose and the secondary (Y) side use the computed deformers, the primary (X) side the
 * offsets the face model infers from the layout.
 */
object AutoFaceBindingBuilder {
    /** Values per part in each half of the inferred output (a 6 x 6 grid of x, y pairs). */
    private const val PART_SIZE = 72

    /** Where each part starts in a half of the inferred output; right parts use the left ones. */
    private fun startIndex(part: FacePart): Int = when (part) {
        // Both sides of the eyes, brows and ears share one block, and the mouth and nose share the
        // last block. The mouth therefore needs 2 * (288 + 72) = 720 inferred values.
        FacePart.FACE -> 0
        FacePart.LEFT_EYE, FacePart.RIGHT_EYE -> PART_SIZE
        FacePart.LEFT_BROW, FacePart.RIGHT_BROW -> PART_SIZE * 2
        FacePart.LEFT_EAR, FacePart.RIGHT_EAR -> PART_SIZE * 3
        FacePart.MOUTH, FacePart.NOSE -> PART_SIZE * 4
    }

    private fun sliderPart(part: FacePart, index: Int): FaceSliderPart = when (part) {
        FacePart.FACE -> FaceSliderPart.FACE
        FacePart.LEFT_EYE, FacePart.RIGHT_EYE -> FaceSliderPart.EYE
        FacePart.LEFT_BROW, FacePart.RIGHT_BROW -> FaceSliderPart.BROW
        FacePart.LEFT_EAR, FacePart.RIGHT_EAR -> FaceSliderPart.EAR
        FacePart.MOUTH -> FaceSliderPart.MOUTH
        // The nose has two sliders, NOSE_MINUS for index 0 and NOSE_PLUS for index 1. Every other
        // part uses one slider for both cells.
        FacePart.NOSE -> if (index == 0) FaceSliderPart.NOSE_MINUS else FaceSliderPart.NOSE_PLUS
    }

    fun build(contexts: Map<FaceSliderPart, FaceContext>, layout: AutoFaceLayout, primary: Boolean): List<AutoFaceBinding> {
        val inferred: List<Float> = if (primary) {
            val solver = object : AutoFaceBase(layout) {
                override fun toPoints(grid: Array<FloatArray>): List<Float> = grid.flatMap { it.toList() }
            }
            // If the solver gives no result, the list is empty, and on the primary side only the
            // nose still gets bindings.
            GridSolver.Helpers.computePoints(solver) ?: emptyList()
        } else emptyList()

        val bindings = ArrayList<AutoFaceBinding>()
        for (part in layout.guidMap.keys) {
            // A part without a grid size gets no bindings.
            if (layout.getGridSize(part) == null) continue
            // Index 0 and 1 are the part's two keyform cells. A cell whose slider has no context
            // is skipped.
            for (index in 0..1) {
                val context = contexts[sliderPart(part, index)] ?: continue
                val tracker: BaseFacePart = when {
                    part == FacePart.NOSE ->
                        AutoFaceNoseDeformer(part, context, layout, primary, inferred, 0, index)
                    !primary ->
                        AutoFaceAngleYDeformer(part, context, layout, primary, inferred, 0, index)
                    // Without an inferred output (no face model) the part gets no binding.
                    inferred.size >= 2 * (startIndex(part) + PART_SIZE) ->
                        AutoFaceOnnxDeformer(part, context, layout, primary, inferred, startIndex(part), index)
                    else -> continue
                }
                tracker.initSolver(part)
                bindings += AutoFaceBinding(part, tracker, layout, tracker.cell)
            }
        }
        return bindings
    }
}
