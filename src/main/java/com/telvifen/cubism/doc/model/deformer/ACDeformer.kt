/*
 * Base runtime deformer. It reads guid, id and target deformer straight from its source and keeps
 * transient per-update state: the source version it was built from, a dirty flag for the canvas
 * shape, and accumulated scale, opacity and colors. Subclasses supply the interpolated form, the
 * transform against a parent and the per-point canvas-to-local mapping that transformCanvasToLocal
 * applies over strided arrays. reinitForms resyncs the version and marks the shape dirty.
 */
package com.telvifen.cubism.doc.model.deformer

import com.telvifen.cubism.doc.model.ACParameterControllable
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.id.CDeformerId
import com.telvifen.doc.selection.ITransformBetweenLocalAndCanvas
import com.telvifen.doc.selection.VectorTransform
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.serialize.DontSerialize
import com.telvifen.type.CDeformerGuid
import com.telvifen.type.CFloatColor

/**
 * デフォーマの実行時のインスタンス。補間したフォームを親のデフォーマで変形してキャンバス上の形を
 * 求め（[transformDeformer_testImpl]）、それで子のローカル座標とキャンバス座標を変換する。
 * 親から積み重なった拡大率・不透明度・乗算色・スクリーン色も持つ。
 */
abstract class ACDeformer : ACParameterControllable, ITransformBetweenLocalAndCanvas {

    constructor() : super()

    constructor(model: CModel, source: ACDeformerSource) : super(model, source) {
        // Records the source's version at creation so the instance matches the source it was built
        // from; reinitForms does the same.
        copiedUpdateVersion = source.updateVersion
    }

    override val source: ACDeformerSource
        get() = get_source() as ACDeformerSource

    /** 補間した変形のフォーム */
    abstract override val interpolatedForm: ACDeformerForm

    override val guid: CDeformerGuid
        get() = source.guid

    override val id: CDeformerId
        get() = source.id

    @get:JvmName("targetDeformerGuid_")
    val targetDeformerGuid: CDeformerGuid
        get() = source.targetDeformerGuid

    /**
     * Plain accessor under the usual Java name, needed because the property's getter is renamed.
     */
    fun getTargetDeformerGuid(): CDeformerGuid = targetDeformerGuid

    /** 作ったときのソースの [ACDeformerSource.updateVersion] */
    @DontSerialize
    @Transient
    @get:JvmName("copiedUpdateVersion_")
    @set:JvmName("copiedUpdateVersion_")
    var copiedUpdateVersion: Int = 0

    fun getCopiedUpdateVersion(): Int = copiedUpdateVersion

    /** キャンバス上の形をまだ求め直していないとき true */
    @DontSerialize
    @Transient
    @get:JvmName("dirtyDeformedForm_")
    @set:JvmName("dirtyDeformedForm_")
    var dirtyDeformedForm: Boolean = true

    fun getDirtyDeformedForm(): Boolean = dirtyDeformedForm

    fun setDirtyDeformedForm(value: Boolean) {
        dirtyDeformedForm = value
    }

    /** 親から積み重なった拡大率 */
    @DontSerialize
    @Transient
    @get:JvmName("calculatedTotalScale_")
    @set:JvmName("calculatedTotalScale_")
    var calculatedTotalScale: Float = 1f

    fun getCalculatedTotalScale(): Float = calculatedTotalScale

    /**
     * A null value resets the scale to 1 instead of being stored.
     */
    fun setCalculatedTotalScale(value: Float?) {
        calculatedTotalScale = value ?: 1f
    }

    /** 親から積み重なった不透明度 */
    @DontSerialize
    @Transient
    @get:JvmName("calculatedTotalOpacity_")
    @set:JvmName("calculatedTotalOpacity_")
    var calculatedTotalOpacity: Float = 1f

    fun getCalculatedTotalOpacity(): Float = calculatedTotalOpacity

    fun setCalculatedTotalOpacity(value: Float) {
        calculatedTotalOpacity = value
    }

    /** 親から積み重なった乗算色 */
    @get:JvmName("calculatedTotalMultiplyColor_")
    val calculatedTotalMultiplyColor: CFloatColor = CFloatColor(1f, 1f, 1f, 1f)

    /**
     * The val keeps one color object for the instance's lifetime, starting at white with alpha 1,
     * the identity for multiplying.
     */
    fun getCalculatedTotalMultiplyColor(): CFloatColor = calculatedTotalMultiplyColor

    /** 親から積み重なったスクリーン色 */
    @get:JvmName("calculatedTotalScreenColor_")
    val calculatedTotalScreenColor: CFloatColor = CFloatColor(0f, 0f, 0f, 1f)

    /**
     * Starts at black with alpha 1, which leaves colors unchanged under a screen blend.
     */
    fun getCalculatedTotalScreenColor(): CFloatColor = calculatedTotalScreenColor

    /** 親のデフォーマ [targetDeformer] で自分の形をキャンバス上に変形する */
    abstract fun transformDeformer_testImpl(targetDeformer: ACDeformer)

    /** 子のローカル座標からキャンバス座標への変換 */
    val createLocalToCanvasTransform: VectorTransform
        get() = createLocalToCanvasTransform()

    /** キャンバス座標から子のローカル座標への変換 */
    val createCanvasToLocalTransform: VectorTransform
        get() = createCanvasToLocalTransform()

    /**
     * [numPoints] 個の点（[src] の [start] から [stride] ごとに x, y）をキャンバス座標から子の
     * ローカル座標へ写し、[dst] の同じ位置に入れる。写せない点はそのまま写す。
     */
    fun transformCanvasToLocal(src: FloatArray, dst: FloatArray, numPoints: Int, start: Int, stride: Int) {
        // v and r are reused for every point, so no allocation happens inside the loop.
        val v = GVector2()
        val r = GVector2()
        for (i in 0 until numPoints) {
            // Example: start 2, stride 4 and numPoints 3 read x, y at offsets 2, 6 and 10.
            val k = start + i * stride
            v.set(src[k], src[k + 1])
            // Each point is read into v before dst is written, so src and dst may be the same
            // array. A null from the overload writes the input back unchanged.
            val p = transformCanvasToLocal(v, r, i) ?: v
            dst[k] = p.x
            dst[k + 1] = p.y
        }
    }

    /**
     * Resyncs the version with the source and marks the canvas shape stale, even if the flag had
     * been cleared.
     */
    override fun reinitForms() {
        super.reinitForms()
        copiedUpdateVersion = source.updateVersion
        dirtyDeformedForm = true
    }
}
