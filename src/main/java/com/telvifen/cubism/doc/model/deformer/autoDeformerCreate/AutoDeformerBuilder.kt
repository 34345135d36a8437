/*
 * Creates a warp deformer for each AutoDeformerPart around that part's art meshes, stores it in
 * the caller's DeformerTarget map and appends its undo step. Sizes are scaled against an eye
 * distance fixed at construction. Most parts hang under defaultRootGuid. Eye balls and the brow
 * position and angle warps find their parent by deformer name, so that parent must be built first.
 * The model instances are refreshed after each creation.
 */
package com.telvifen.cubism.doc.model.deformer.autoDeformerCreate

import app.text.Messages
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.deformer.ACDeformerSource
import com.telvifen.cubism.doc.model.deformer.RotationDeformerFactory
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMesh
import com.telvifen.cubism.doc.model.parts.CPartSource
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.doc.selection.VectorTransform
import com.telvifen.graphics3d.type.GRectF
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.type.CDeformerGuid
import com.telvifen.undo.GroupUndo
import com.telvifen.util.log.AppLogger
import kotlin.math.abs

class AutoDeformerBuilder(
        private val completePack: CECompletePack,
        private val model: CModel,
        private val editMode: CModelingEditMode_Main,
        private val artMeshesForEachPart: Map<AutoDeformerPart, List<CArtMesh>>,
        private val parentPartSource: CPartSource,
        private val defaultRootGuid: CDeformerGuid) {

    /**
     * Computed in the constructor, so artMeshesForEachPart must already hold LEFT_EYE and
     * RIGHT_EYE keys; every size ratio in scaledSize divides by this value.
     */
    private val eyeDistance: Float = computeEyeDistance()

    /**
     * Runs in AutoDeformerPart declaration order. An eye ball nests under its eye's warp only if
     * that eye was built earlier in this loop; otherwise it falls back to defaultRootGuid.
     */
    fun build(undo: GroupUndo, target: MutableMap<DeformerTarget, ACDeformerSource>) {
        for (part in AutoDeformerPart.values()) {
            buildPart(part, target, undo)
        }
    }

    private fun computeEyeDistance(): Float {
        val leftEyeArtMeshes = artMeshesOf(AutoDeformerPart.LEFT_EYE)
        val rightEyeArtMeshes = artMeshesOf(AutoDeformerPart.RIGHT_EYE)
        // 左右どちらかの目が無い場合はキャンバス高さの 1/10 を基準にする
        if (leftEyeArtMeshes.isEmpty() or rightEyeArtMeshes.isEmpty()) {
            // Example: a 2000-pixel-tall canvas gives 200.
            return model.source.canvas.pixelHeight / 10f
        }

        val leftEyeBounds = getBoundsOf(leftEyeArtMeshes)
        val rightEyeBounds = getBoundsOf(rightEyeArtMeshes)
        // Horizontal gap between the two box centers, in canvas space; any vertical offset between
        // the eyes is ignored.
        return abs(leftEyeBounds.centerX - rightEyeBounds.centerX)
    }

    /**
     * Every part visited by build needs a key: a missing key throws NullPointerException, while an
     * empty list is passed on to the bounds code.
     */
    private fun artMeshesOf(part: AutoDeformerPart): List<CArtMesh> =
        artMeshesForEachPart[part]!!

    /**
     * The default identity transform keeps points in canvas space; rectFor passes a parent
     * deformer's canvas-to-local transform instead.
     */
    private fun getBoundsOf(artMeshes: List<CArtMesh>, transform: VectorTransform = VectorTransform.DEFAULT.identity()): GRectF {
        val points = mutableListOf<GVector2>()
        for (artMesh in artMeshes) {
            points.addAll(VectorTransform.transformVectorList(transform, artMesh.pointsOf()))
        }
        return GRectF(points)
    }

    private fun CArtMesh.pointsOf(): List<GVector2> {
        return allPointRefEx.map { v -> v.position() }
    }

    private fun buildPart(part: AutoDeformerPart, target: MutableMap<DeformerTarget, ACDeformerSource>, undo: GroupUndo) {
        val parentDeformerGuid = resolveGuid(part)
        val partCategory = categoryOf(part)

        val rect = rectFor(artMeshesOf(part), parentDeformerGuid, scaleFor(partCategory), marginFor(partCategory))
        // A NaN size is only logged; the deformer below is still created with this rect.
        if (rect.width.isNaN() || rect.height.isNaN()) {
            val partName = String.format(warpNameFormat, localizedName(part))
            AppLogger.instance.info("deformer($partName) rect is invalid.", true)
        }

        // Brow sub-warps created in buildBrows always use a 2 by 2 grid instead.
        val (numColNet, numRowNet) = when (partCategory) {
            PartCategory.EYE -> Pair(3, 3)
            PartCategory.MOUTH -> Pair(3, 2)
            else -> Pair(2, 2)
        }

        val partName = String.format(warpNameFormat, localizedName(part))
        val (deformer, undoable) = RotationDeformerFactory.createWarpDeformer(
                model, partName, parentPartSource, 0,
                parentDeformerGuid, 5, 5, numColNet, numRowNet, rect)

        // Brows get the plain EYE_BROWS targets here; buildBrows adds the _POS and _ROT ones.
        val deformerTarget = when (part) {
            AutoDeformerPart.FACE -> DeformerTarget.FACE
            AutoDeformerPart.LEFT_EYE -> DeformerTarget.LEFT_EYE
            AutoDeformerPart.RIGHT_EYE -> DeformerTarget.RIGHT_EYE
            AutoDeformerPart.LEFT_EYE_BALL -> DeformerTarget.LEFT_EYE_BALL
            AutoDeformerPart.RIGHT_EYE_BALL -> DeformerTarget.RIGHT_EYE_BALL
            AutoDeformerPart.LEFT_BROW -> DeformerTarget.LEFT_EYE_BROWS
            AutoDeformerPart.RIGHT_BROW -> DeformerTarget.RIGHT_EYE_BROWS
            AutoDeformerPart.LEFT_EAR -> DeformerTarget.LEFT_EAR
            AutoDeformerPart.RIGHT_EAR -> DeformerTarget.RIGHT_EAR
            AutoDeformerPart.MOUTH -> DeformerTarget.MOUTH
            AutoDeformerPart.NOSE -> DeformerTarget.NOSE
        }

        target[deformerTarget] = deformer
        undo += undoable
        model.source.updateModelInstances()

        // Runs only after the main brow warp exists, since buildBrows finds it by that same warp
        // name.
        if (partCategory == PartCategory.BROW) {
            buildBrows(part, target, undo)
        }
    }

    private fun resolveGuid(part: AutoDeformerPart): CDeformerGuid {
        // 目玉は対応する目のワープデフォーマの下に作る
        return if (categoryOf(part) == PartCategory.EYE_BALL) {
            val eye = if (part == AutoDeformerPart.LEFT_EYE_BALL) AutoDeformerPart.LEFT_EYE else AutoDeformerPart.RIGHT_EYE
            val name = String.format(warpNameFormat, localizedName(eye))
            // With no matching deformer this is defaultRootGuid, so the eye ball is still created,
            // under the root.
            findDeformerGuid(name)
        } else {
            defaultRootGuid
        }
    }

    /**
     * Matches localName exactly; with duplicate names the first in allDeformers order wins, and no
     * match gives defaultRootGuid.
     */
    private fun findDeformerGuid(name: String): CDeformerGuid {
        return model.allDeformers
                .firstOrNull { it.source.localName == name }
                ?.guid
                ?: defaultRootGuid
    }

    fun rectFor(
            artMeshes: List<CArtMesh>,
            parentGuid: CDeformerGuid,
            scale: Float,
            margin: Float): GRectF {

        // Growth ratios come from the canvas-space size but are applied to the size measured in
        // the parent's local space, so growth is proportional in the parent's coordinates.
        val modelRect = getBoundsOf(artMeshes)
        val transRatioX = scaledSize(modelRect.width, scale, margin)
        val transRatioY = scaledSize(modelRect.height, scale, margin)

        val parentDeformer = model.getDeformer(parentGuid)
        val parentTransform = parentDeformer
                ?.createCanvasToLocalTransform
                ?: VectorTransform.DEFAULT.identity()

        val parentRect = getBoundsOf(artMeshes, parentTransform)
        return parentRect.expand_new(
                parentRect.width * transRatioX,
                parentRect.height * transRatioY)
    }

    // 目の間隔に対する相対サイズから、片側あたりの拡張率を求める
    private fun scaledSize(size: Float, factor: Float, margin: Float): Float {
        // Eye example: size 100 and eyeDistance 200 give ratio 0.5, so (0.565 + 0.4 - 0.5) / 0.5 /
        // 2 = 0.465. The numerator is the growth, in eye-distance units, needed to reach ratio *
        // factor + margin. Dividing by ratio makes it relative to the current size, and halving
        // splits it over two sides. The formula equals (factor - 1) / 2 + margin / (2 * ratio), so
        // smaller meshes get relatively more padding.
        val sizeRatio = size / eyeDistance
        return (sizeRatio * factor + margin - sizeRatio) / sizeRatio / 2
    }

    private fun buildBrows(part: AutoDeformerPart, target: MutableMap<DeformerTarget, ACDeformerSource>, undo: GroupUndo) {
        // This order is required. The first pass hangs the POSITION warp under the brow's main
        // WARP, and the second finds that POSITION warp by name and hangs ANGLE under it.
        val deformNameSet = listOf(
                Pair(DeformAspect.WARP, DeformAspect.POSITION),
                Pair(DeformAspect.POSITION, DeformAspect.ANGLE))

        for ((parent, child) in deformNameSet) {
            val artMeshes = artMeshesOf(part)

            val parentGuid = findDeformerGuid(nameFor(part, parent))
            val rect = rectFor(artMeshes, parentGuid, aspectScaleFor(child), aspectMarginFor(child))

            val (deformer, undoable) = RotationDeformerFactory.createWarpDeformer(
                    model, nameFor(part, child), parentPartSource, 0,
                    parentGuid, 5, 5, 2, 2, rect)

            // Only the four left/right brow pairs match. Anything else logs an error and keeps the
            // deformer out of target, though its undo step is still added.
            val deformerSetTarget = when (Pair(part, child)) {
                Pair(AutoDeformerPart.LEFT_BROW, DeformAspect.POSITION) -> DeformerTarget.LEFT_EYE_BROWS_POS
                Pair(AutoDeformerPart.LEFT_BROW, DeformAspect.ANGLE) -> DeformerTarget.LEFT_EYE_BROWS_ROT
                Pair(AutoDeformerPart.RIGHT_BROW, DeformAspect.POSITION) -> DeformerTarget.RIGHT_EYE_BROWS_POS
                Pair(AutoDeformerPart.RIGHT_BROW, DeformAspect.ANGLE) -> DeformerTarget.RIGHT_EYE_BROWS_ROT
                else -> null.also {
                    AppLogger.instance.error("Illegal state when create brow deformer.")
                }
            }

            if (deformerSetTarget != null) {
                target[deformerSetTarget] = deformer
            }
            undo += undoable
            model.source.updateModelInstances()
        }
    }

    private fun categoryOf(part: AutoDeformerPart): PartCategory = when (part) {
        AutoDeformerPart.FACE -> PartCategory.FACE
        AutoDeformerPart.LEFT_EYE -> PartCategory.EYE
        AutoDeformerPart.RIGHT_EYE -> PartCategory.EYE
        AutoDeformerPart.LEFT_EYE_BALL -> PartCategory.EYE_BALL
        AutoDeformerPart.RIGHT_EYE_BALL -> PartCategory.EYE_BALL
        AutoDeformerPart.LEFT_BROW -> PartCategory.BROW
        AutoDeformerPart.RIGHT_BROW -> PartCategory.BROW
        AutoDeformerPart.LEFT_EAR -> PartCategory.EAR
        AutoDeformerPart.RIGHT_EAR -> PartCategory.EAR
        AutoDeformerPart.MOUTH -> PartCategory.MOUTH
        AutoDeformerPart.NOSE -> PartCategory.NOSE
    }

    /**
     * Used as the factor in scaledSize; FACE and NOSE share 1.10.
     */
    private fun scaleFor(category: PartCategory): Float = when (category) {
        PartCategory.EYE -> 1.13f
        PartCategory.MOUTH -> 0.95f
        PartCategory.FACE -> 1.10f
        PartCategory.EYE_BALL -> 0.98f
        PartCategory.BROW -> 0.87f
        PartCategory.EAR -> 0.85f
        PartCategory.NOSE -> 1.10f
    }

    private fun marginFor(category: PartCategory): Float = when (category) {
        PartCategory.EYE -> 0.4f
        PartCategory.MOUTH -> 0.43f
        PartCategory.FACE -> 0.25f
        PartCategory.EYE_BALL -> 0.14f
        PartCategory.BROW -> 0.98f
        PartCategory.EAR -> 0.30f
        PartCategory.NOSE -> 0.14f
    }

    /**
     * Sizing for brow sub-warps; the WARP values equal the BROW category's scale and margin.
     */
    private fun aspectScaleFor(aspect: DeformAspect): Float = when (aspect) {
        DeformAspect.WARP -> 0.87f
        DeformAspect.POSITION -> 0.83f
        DeformAspect.ANGLE -> 0.89f
    }

    private fun aspectMarginFor(aspect: DeformAspect): Float = when (aspect) {
        DeformAspect.WARP -> 0.98f
        DeformAspect.POSITION -> 0.63f
        DeformAspect.ANGLE -> 0.23f
    }

    /**
     * Each format takes the localized part name as its one argument; buildBrows and resolveGuid
     * rebuild these same names to find parent deformers.
     */
    private fun nameFor(part: AutoDeformerPart, aspect: DeformAspect): String {
        return String.format(when (aspect) {
            DeformAspect.WARP -> warpNameFormat
            DeformAspect.POSITION -> positionNameFormat
            DeformAspect.ANGLE -> angleNameFormat
        }, localizedName(part))
    }

    enum class PartCategory {
        FACE,
        EYE,
        EYE_BALL,
        BROW,
        EAR,
        MOUTH,
        NOSE,
    }

    enum class DeformAspect {
        WARP,
        POSITION,
        ANGLE,
    }

    companion object {
        /**
         * Read once when the companion loads; the same strings are used both to name new deformers
         * and to match them later.
         */
        private val warpNameFormat = Messages.instance.translate("CUB3-0632")
        private val positionNameFormat = Messages.instance.translate("CUB3-3564")
        private val angleNameFormat = Messages.instance.translate("CUB3-3563")
    }
}
