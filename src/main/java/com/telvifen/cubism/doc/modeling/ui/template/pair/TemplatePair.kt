package com.telvifen.cubism.doc.modeling.ui.template.pair

import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshForm
import com.telvifen.cubism.doc.modeling.ui.template.ArtMeshWrapper
import com.telvifen.cubism.doc.modeling.ui.template.TemplateHost
import com.telvifen.cubism.doc.modeling.ui.template.settings.NameMatch
import com.telvifen.type.CDrawableGuid
import kotlin.math.ln
import kotlin.math.max

/**
 * 出力先のアートメッシュと、それに割り当てたテンプレートのアートメッシュの組。
 *
 * [score] is the shape difference of the two meshes, the template placed by the host's affine:
 * the distance of their centres and the difference of their sizes, relative to the canvas, so
 * that meshes of the same place and size score near 0.
 */
class TemplatePair private constructor(
    /** 出力先（テンプレートを適用されるモデル）のアートメッシュ */
    val destination: ArtMeshTemplatePair,
    /** テンプレートのアートメッシュ */
    val template: ArtMeshTemplatePair,
    val score: Float
) {
    val destinationGuid: CDrawableGuid
        get() = destination.drawableGuid

    val templateGuid: CDrawableGuid
        get() = template.drawableGuid

    /** The destination art mesh, the one whose mesh and keyforms the template rewrites. */
    val wrapper: ArtMeshWrapper
        get() = destination.template

    /** The destination mesh's form as it was when the pair was made. */
    val currentForm: CArtMeshForm
        get() = destination.artMeshForm

    /** The destination mesh's base keyform, the one a generated mesh is fitted to. */
    val form: CArtMeshForm
        get() = wrapper.source.keyforms.first() as CArtMeshForm

    fun srcGuid(): CDrawableGuid = templateGuid

    fun dstGuid(): CDrawableGuid = destinationGuid

    fun srcWrapper(): ArtMeshWrapper = template.template

    fun dstWrapper(): ArtMeshWrapper = destination.template

    /**
     * Weight of the score when candidates of near score are compared: a template mesh with the
     * destination's name counts half when the host prefers same names.
     */
    fun weight(host: TemplateHost): Float =
        if (host.settings.nameMatch == NameMatch.PREFER_SAME_NAME &&
            srcWrapper().source.nameOrIdString == dstWrapper().source.nameOrIdString
        ) 0.5f else 1.0f

    /** The score, doubled when the two meshes' bounds do not even overlap. */
    fun adjustedScore(host: TemplateHost): Float = if (overlaps(destination, template)) score else score * 2

    override fun toString(): String = "TemplatePair($destinationGuid <- $templateGuid : $score)"

    companion object {
        /** null when the pair cannot be scored (a mesh without points). */
        fun create(host: TemplateHost, destination: ArtMeshTemplatePair, template: ArtMeshTemplatePair): TemplatePair? {
            // A canvas of size 0 divides by zero and gives NaN or Infinity, so such pairs are not
            // made.
            val score = score(destination, template)
            if (score.isNaN() || score.isInfinite()) return null
            return TemplatePair(destination, template, score)
        }

        /** Distance of the two meshes' centres, relative to the canvas. */
        fun distance(host: TemplateHost, destination: ArtMeshTemplatePair, template: ArtMeshTemplatePair): Float {
            // This is the squared distance: centres 200 apart on a 2000 canvas give 0.01.
            val dx = (destination.centerX - template.centerX) / scale(destination)
            val dy = (destination.centerY - template.centerY) / scale(destination)
            return dx * dx + dy * dy
        }

        private fun score(destination: ArtMeshTemplatePair, template: ArtMeshTemplatePair): Float {
            val s = scale(destination)
            val dx = (destination.centerX - template.centerX) / s
            val dy = (destination.centerY - template.centerY) / s
            // Size differences count as log ratios so that twice and half as large weigh the same,
            // damped for meshes that are small on the canvas.
            val sw = ln(max(destination.width, 1f) / max(template.width, 1f))
            val sh = ln(max(destination.height, 1f) / max(template.height, 1f))
            // The destination's larger side relative to the canvas: 500 on a 2000 canvas gives
            // 0.25, so the size term is scaled by 0.0625.
            val size = max(destination.width, destination.height) / s
            return dx * dx + dy * dy + (sw * sw + sh * sh) * size * size
        }

        /**
         * Both centre distance and size use the destination's model canvas, the larger of its two
         * sides.
         */
        private fun scale(pair: ArtMeshTemplatePair): Float {
            val model = pair.template.model
            return max(model.canvasWidth, model.canvasHeight).toFloat()
        }

        /**
         * Boxes are built from centre and size. The comparisons are strict, so boxes that only
         * touch do not overlap.
         */
        private fun overlaps(a: ArtMeshTemplatePair, b: ArtMeshTemplatePair): Boolean =
            a.centerX - a.width / 2 < b.centerX + b.width / 2 && b.centerX - b.width / 2 < a.centerX + a.width / 2 &&
                a.centerY - a.height / 2 < b.centerY + b.height / 2 && b.centerY - b.height / 2 < a.centerY + a.height / 2
    }
}
