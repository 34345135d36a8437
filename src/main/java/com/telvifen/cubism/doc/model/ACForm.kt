/*
 * Holds what every parameter-controlled object has at a keyform (opacity, draw order, multiply and
 * screen colours) and builds interpolated forms by weighted blending. Interpolation asks the grid
 * for weighted keyforms, then runs zero, one blend per keyform and postBlend; the transient
 * blending flag and blendDrawOrder carry the draw order as a float across those calls. Copies go
 * through deepCopy, which makes an instance reflectively and fills it with reinit. applyBlending
 * moves chosen properties, and the points, part of the way towards another form.
 */
package com.telvifen.cubism.doc.model

import com.telvifen.core.CopyParam
import com.telvifen.core.IBlendable
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.model.interpolator.KeyformGridSource
import com.telvifen.cubism.doc.model.interpolator.WeightedKeyform
import com.telvifen.cubism.doc.model.param.CParameterSet
import com.telvifen.cubism.doc.modeling.util.ReflectSettings
import com.telvifen.doc.selection.IPointRef
import com.telvifen.doc.selection.IPointRefEx
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.serialize.DontSerialize
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize
import com.telvifen.type.CFloatColor
import com.telvifen.type.CFormGuid

/**
 * フォーム: パラメータで形を変えるオブジェクトの、あるキーフォームでの状態（不透明度・描画順・
 * 乗算色・スクリーン色。点や変換はサブクラス）。
 *
 * 補間の結果もフォームで表す。[interpolate] はグリッドのうち現在のパラメータ値を囲むキーフォームを
 * 多重線形の重みで混ぜる。混ぜ方は [IBlendable] の通り（[zero] で 0 にし、[blend] で重み付きで
 * 足し、[postBlend] で仕上げる）。サブクラスはそれぞれで自分の値も混ぜ、[reinit] で自分の値を写す。
 */
@SerializableClass
abstract class ACForm() : IBlendable {

    /** すべてのフォームに共通のプロパティ名（貼り付け・ブレンドの設定用） */
    enum class PropertyName {
        /**
         * applyBlending matches these names by their toString against the PropertyList targets.
         */
        OPACITY, DRAW_ORDER, COLOR_MULTIPLY, COLOR_SCREEN
    }

    /** 種類ごとのフォームのまとまり（同じ種類のフォームどうしは値を写し合える） */
    class FormGroup private constructor() {
        /** フォームの種類: それを持つオブジェクトのクラス */
        data class Key(val kind: Class<*>) {
            override fun toString(): String = kind.simpleName
        }
    }

    @Serialize
    var guid: CFormGuid = CFormGuid()

    /**
     * The JVM getter and setter names are changed so they do not clash with the explicit
     * getOpacity and similar functions declared below.
     */
    @Serialize
    @get:JvmName("opacity_")
    @set:JvmName("opacity_")
    var opacity: Float = 1.0f

    @Serialize
    @get:JvmName("drawOrder_")
    @set:JvmName("drawOrder_")
    var drawOrder: Int = DEFAULT_DRAW_ORDER

    @Serialize
    @get:JvmName("multiplyColor_")
    @set:JvmName("multiplyColor_")
    var multiplyColor: CFloatColor = CFloatColor(1f, 1f, 1f, 1f)

    @Serialize
    @get:JvmName("screenColor_")
    @set:JvmName("screenColor_")
    var screenColor: CFloatColor = CFloatColor(0f, 0f, 0f, 1f)

    /** このフォームを持つオブジェクト（ソースの setup で結ばれる） */
    @DontSerialize
    @Transient
    var _source: ACParameterControllableSource? = null

    /**
     * Throws a NullPointerException while _source is still null.
     */
    open val source: ACParameterControllableSource
        get() = _source!!

    /** 最後の補間で、いずれかの軸のパラメータ値がキーの範囲の外にあったとき true */
    @DontSerialize
    @Transient
    private var parameterOutside = false

    /** 混ぜている途中の描画順（描画順は整数なので、混ぜ終わるまで実数で持つ） */
    @DontSerialize
    @Transient
    private var blendDrawOrder = 0f

    /**
     * True from zero until postBlend; blend reads it to decide where the draw-order sum starts.
     */
    @DontSerialize
    @Transient
    private var blending = false

    constructor(source: ACParameterControllableSource?) : this() {
        _source = source
    }

    fun getOpacity(): Float = opacity

    fun getDrawOrder(): Int = drawOrder

    fun setDrawOrder(value: Int) {
        drawOrder = value
    }

    fun getMultiplyColor(): CFloatColor = multiplyColor

    fun getScreenColor(): CFloatColor = screenColor

    fun isParameterOutside(): Boolean = parameterOutside

    /** このフォームがモーフターゲットのキーフォームのとき true */
    fun isMorphTarget(): Boolean = _source?.keyformMorphTargetSet?.morphTargets?.any { it.keyform === this } == true

    //------------------------------------------------------------
    // interpolation
    //------------------------------------------------------------

    /**
     * このフォームを、[grid] のキーフォームを [parameters] の値で補間した形にする。各軸は値を挟む
     * 一つか二つのキー（範囲の外はクランプ、リピートは巻き戻し）とその重みを与え、キーの組の
     * キーフォームを重みの積で混ぜる。
     */
    fun interpolate(grid: KeyformGridSource, parameters: CParameterSet) {
        // Recorded before blending, so it describes the same parameter values as the blended
        // result.
        parameterOutside = grid.isParameterOutside(parameters)
        blendKeyforms(grid.owner, grid.calcWeightedKeyforms(parameters))
    }

    /** このフォームを、[owner] のキーフォームのうち [weighted] に挙がったものの重み付きの和にする */
    fun blendKeyforms(owner: ACParameterControllableSource, weighted: List<WeightedKeyform>) {
        // With no weighted keyforms the form keeps its previous values, because zero is never
        // called.
        if (weighted.isEmpty()) return
        zero()
        for (w in weighted) {
            // Keyforms the owner no longer has are skipped, so the weights used may add up to less
            // than 1 and the result is then scaled down rather than renormalised.
            val keyform = owner.findKeyForm(w.keyform.keyformKey) ?: continue
            if (w.weight != 0f) blend(keyform, w.weight)
        }
        postBlend()
    }

    /** すべての値を 0 にする（この後 [blend] で足し込む） */
    override fun zero(): IBlendable {
        opacity = 0f
        blendDrawOrder = 0f
        blending = true
        // Fresh colour objects, so the sums never write into a colour object taken from another
        // form.
        multiplyColor = CFloatColor(0f, 0f, 0f, 0f)
        screenColor = CFloatColor(0f, 0f, 0f, 0f)
        return this
    }

    /** [that]（フォーム）の値を [weightOfThat] 倍して足し込む */
    override fun blend(that: IBlendable, weightOfThat: Float) {
        val form = that as ACForm
        // Without an earlier zero, sums start from the current values: drawOrder 500 plus 0.5 ×
        // 600 gives 800, and opacity likewise adds onto what it already was.
        if (!blending) {
            blendDrawOrder = drawOrder.toFloat()
            blending = true
        }
        opacity += form.opacity * weightOfThat
        // Example: weights 0.25 and 0.75 on draw orders 400 and 600 give 100 + 450 = 550.
        blendDrawOrder += form.drawOrder * weightOfThat
        addColor(multiplyColor, form.multiplyColor, weightOfThat)
        addColor(screenColor, form.screenColor, weightOfThat)
    }

    /** 足し込みを終える: 描画順を丸め、値を範囲に収める */
    override fun postBlend() {
        // Rounds to the nearest integer, with halves going up: 549.5 becomes 550.
        if (blending) drawOrder = Math.round(blendDrawOrder)
        blending = false
        // Weights above 1 or negative can push the sums out of range; for example, opacities 1 and
        // 1 at weight 0.8 each add up to 1.6, which is clamped to 1.
        opacity = opacity.coerceIn(0f, 1f)
        multiplyColor.clamp()
        screenColor.clamp()
    }

    private fun addColor(dst: CFloatColor, src: CFloatColor, weight: Float) {
        dst.r += src.r * weight
        dst.g += src.g * weight
        dst.b += src.b * weight
        dst.a += src.a * weight
    }

    //------------------------------------------------------------
    // points
    //------------------------------------------------------------

    /** このフォームの編集できる点（点を持たないフォームでは空） */
    open val allPointRef: List<IPointRef>
        get() = emptyList()

    /** このフォームの編集できる点（キャンバス上の位置つき） */
    open fun getAllPointRefEx(model: CModel): List<IPointRefEx> = emptyList()

    /** 別のフォームの点 [pointRef] と同じ位置にあるこのフォームの点 */
    open fun getCompatiblePointRefEx(pointRef: IPointRef, model: CModel): IPointRefEx? {
        // The point's index within its own form; it is -1 when the owner is not a form or does not
        // list the point, and getOrNull then returns null.
        val index = (pointRef.owner as? ACForm)?.allPointRef?.indexOf(pointRef) ?: -1
        return getAllPointRefEx(model).getOrNull(index)
    }

    //------------------------------------------------------------
    // copy
    //------------------------------------------------------------

    /** [other] がこのフォームの値を受け取れる（同じ種類・同じ形）とき true */
    open fun isCompatible(other: ACForm?): Boolean = other != null && other.javaClass == javaClass

    /** 同じ GUID の複製 */
    fun copy(): ACForm = deepCopy(CopyParam.backupParam)

    override fun deepCopy(param: CopyParam): ACForm {
        // Every concrete subclass needs a no-argument constructor; isAccessible allows a private
        // one to be used.
        val ctor = javaClass.getDeclaredConstructor().also { it.isAccessible = true }
        val ret = ctor.newInstance()
        ret.reinit(this, param)
        return ret
    }

    /** 複製（duplicate）は新しいキーフォームなので GUID を作り直す。バックアップは GUID を保つ */
    override fun reinit(source: ICopyable, param: CopyParam) {
        val src = source as? ACForm ?: throw IllegalStateException("reinit type mismatch : $source")
        guid = if (param.isDuplicate()) CFormGuid() else src.guid
        // The owning object is shared with the source, not copied.
        _source = src._source
        opacity = src.opacity
        drawOrder = src.drawOrder
        // New colour objects, so the copy and the source can be blended independently.
        multiplyColor = CFloatColor(src.multiplyColor.r, src.multiplyColor.g, src.multiplyColor.b, src.multiplyColor.a)
        screenColor = CFloatColor(src.screenColor.r, src.screenColor.g, src.screenColor.b, src.screenColor.a)
        parameterOutside = src.parameterOutside
    }

    override fun toString(): String = "${javaClass.simpleName}($guid)"

    /** 点 [index] の、このフォームから [applyTo] への移動量（ローカル座標）。点がなければ null */
    fun getPosOnLocalDiffVector2(model: CModel, index: Int, applyTo: ACForm): GVector2? {
        // Null when either form has no point at this index.
        val from = getAllPointRefEx(model).getOrNull(index)?.pos ?: return null
        val to = applyTo.getAllPointRefEx(model).getOrNull(index)?.pos ?: return null
        return GVector2(to.x - from.x, to.y - from.y)
    }

    /**
     * このフォームを [base]（null ならこのフォームの今の形）から [shape] へ [weight] の割合で寄せる。
     * [settings] でターゲットになっている値だけを寄せ、点はそれぞれ [pointWeights] の重みも掛ける。
     */
    open fun applyBlending(shape: ACForm, weight: Float, pointWeights: FloatArray, settings: PropertyList, base: ACForm?) {
        // The snapshot is taken before any property changes, so every later lerp reads the old
        // values and never values that were already moved earlier in this call.
        val from = base ?: copy()
        if (settings.isTarget(PropertyName.OPACITY.toString())) {
            opacity = lerp(from.opacity, shape.opacity, weight).coerceIn(0f, 1f)
        }
        if (settings.isTarget(PropertyName.DRAW_ORDER.toString())) {
            // Example: from 400 to 600 at weight 0.25 gives 450.
            drawOrder = Math.round(lerp(from.drawOrder.toFloat(), shape.drawOrder.toFloat(), weight))
        }
        if (settings.isTarget(PropertyName.COLOR_MULTIPLY.toString())) {
            multiplyColor = lerp(from.multiplyColor, shape.multiplyColor, weight)
        }
        if (settings.isTarget(PropertyName.COLOR_SCREEN.toString())) {
            screenColor = lerp(from.screenColor, shape.screenColor, weight)
        }
        if (settings.isTarget(ReflectSettings.POINTS)) {
            val points = allPointRef
            val fromPoints = from.allPointRef
            // A shape from the clipboard is bound to no object: its points are read as this form's.
            val shapePoints = (if (shape._source == null) shape.copy().also { it._source = _source } else shape).allPointRef
            for (i in points.indices) {
                val a = fromPoints.getOrNull(i)?.pos ?: continue
                val b = shapePoints.getOrNull(i)?.pos ?: continue
                // Points beyond the end of pointWeights take a weight of 1.
                val w = weight * (pointWeights.getOrNull(i) ?: 1f)
                // Example: a = (0, 0), b = (10, 0), weight 0.5 and point weight 0.4 give w = 0.2,
                // so the point moves to (2, 0).
                points[i].moveToOnLocal(GVector2(lerp(a.x, b.x, w), lerp(a.y, b.y, w)))
            }
        }
    }

    protected fun lerp(a: Float, b: Float, t: Float): Float = a + (b - a) * t

    private fun lerp(a: CFloatColor, b: CFloatColor, t: Float): CFloatColor =
        CFloatColor(lerp(a.r, b.r, t), lerp(a.g, b.g, t), lerp(a.b, b.b, t), lerp(a.a, b.a, t)).also { it.clamp() }

    companion object {
        const val DEFAULT_DRAW_ORDER = 500
    }
}
