/*
 * Measures one template art mesh. It copies the mesh's calculated form, maps each point through an
 * optional affine transform, and records the bounding box and the mean point. Instances come only
 * from the two create functions, one with an affine and one without. width, height and the center
 * are fixed at construction, while drawableGuid reads through to the wrapped template.
 */
package com.telvifen.cubism.doc.modeling.ui.template.pair

import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshForm
import com.telvifen.cubism.doc.modeling.ui.template.ArtMeshWrapper
import com.telvifen.cubism.doc.modeling.ui.template.ModelTemplate
import com.telvifen.type.CAffine
import com.telvifen.type.CDeformerGuid
import com.telvifen.type.CDrawableGuid
import com.telvifen.util.log.AppLogger

/**
 * テンプレートのアートメッシュと、その変換後の形状・範囲の情報
 */
class ArtMeshTemplatePair {

    // テンプレート
    val template: ArtMeshWrapper

    /**
     * アフィン変換。nullの場合は変換しない
     */
    val affine: CAffine?
    val artMeshForm: CArtMeshForm

    val drawableGuid: CDrawableGuid
        get() = template.drawableGuid

    // left-bottom
    private val minX: Float
    private val minY: Float

    // right-top
    private val maxX: Float
    private val maxY: Float

    val width: Float
        get() = maxX - minX
    val height: Float
        get() = maxY - minY

    // 中心座標（頂点座標の平均）
    val centerX: Float
    val centerY: Float

    private constructor(modelTemplate: ModelTemplate, template: ArtMeshWrapper, affine: CAffine?) {
        this.template = template
        this.affine = affine

        val targetDeformerGuid = template.source.targetDeformerGuid
        // A missing target deformer (other than the root) is only logged; the pair is still built.
        if (modelTemplate.model.getDeformer(targetDeformerGuid) == null &&
                targetDeformerGuid != CDeformerGuid.rootGuid()) {
            AppLogger.info("deformer is null : $targetDeformerGuid")
        }

        this.artMeshForm = template.artMesh.calculatedForm.reflectCopy() as CArtMeshForm

        // The bounds start at opposite infinities so the first point sets all four. With no
        // points, width and height come out as negative infinity and the center is 0/0, which is
        // NaN.
        var minX = Float.POSITIVE_INFINITY
        var minY = Float.POSITIVE_INFINITY
        var maxX = Float.NEGATIVE_INFINITY
        var maxY = Float.NEGATIVE_INFINITY
        var centerX = 0f
        var centerY = 0f

        val allPointRef = artMeshForm.allPointRef
        allPointRef.forEach {
            val pos = if (affine == null) {
                it.pos
            } else {
                // If transform returns null for a point, the untransformed position is used in its
                // place.
                affine.transform(it.pos) ?: it.pos
            }

            if (pos.x < minX) {
                minX = pos.x
            }

            if (pos.y < minY) {
                minY = pos.y
            }

            if (pos.x > maxX) {
                maxX = pos.x
            }

            if (pos.y > maxY) {
                maxY = pos.y
            }

            centerX += pos.x
            centerY += pos.y
        }

        this.minX = minX
        this.minY = minY
        this.maxX = maxX
        this.maxY = maxY
        // The center is the plain average of the points, not the midpoint of the box. For example,
        // x values 0, 0 and 6 give centerX 2, while the box midpoint is 3.
        this.centerX = centerX / allPointRef.size
        this.centerY = centerY / allPointRef.size
    }

    companion object {
        /**
         * This overload transforms every point; the overload below passes null and keeps the raw
         * positions.
         */
        fun create(modelTemplate: ModelTemplate, template: ArtMeshWrapper, affine: CAffine): ArtMeshTemplatePair
                = ArtMeshTemplatePair(modelTemplate, template, affine)

        fun create(modelTemplate: ModelTemplate, template: ArtMeshWrapper): ArtMeshTemplatePair
                = ArtMeshTemplatePair(modelTemplate, template, null)
    }
}
