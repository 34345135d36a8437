/*
 * Runtime instance of a parameter-controllable object inside a CModel, linked to its persistent
 * source and bound to the model's parameters through a KeyformBinder. Subclasses supply the
 * interpolated, local-animated and animated forms, and may override the deformed and affected
 * ones. preDeformForm, preAnimateForm and calculatedForm each pick the latest stage that is not
 * null, in the order interpolation, local animation, deformation, affectors, animation. Instances
 * built with the no-argument constructor have no model or source, so reading source or model on
 * them throws. The two flags for parameters outside their keys and for a missing render target are
 * plain state that callers set.
 */
package com.telvifen.cubism.doc.model

import com.telvifen.cubism.doc.model.id.CParameterControllableId
import com.telvifen.cubism.doc.model.interpolator.KeyformBinder
import com.telvifen.doc.selection.DistancedPoint
import com.telvifen.doc.selection.IPointRef
import com.telvifen.doc.selection.IPointRefEx
import com.telvifen.graphics3d.entity.GEntity
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.serialize.DontSerialize
import com.telvifen.type.CParameterControllableGuid

/**
 * パラメータで形を変えるオブジェクトの、モデル（[CModel]）上の実行時インスタンス。
 *
 * フォームは更新のたびに次の順で求まる: キーフォームの補間（[interpolatedForm]）→ フォーム
 * アニメーションのローカル分（[localAnimatedForm]）→ デフォーマによる変形（[deformedForm]）→
 * アフェクタ（[affectedForm]）→ アニメーション（[animatedForm]）。[calculatedForm] は
 * そのうち最後に求まったもの。
 */
abstract class ACParameterControllable : GEntity {

    /**
     * Set only by the two-argument constructor; get_source reads it with !!, so it throws a
     * NullPointerException while it is unset.
     */
    @DontSerialize
    @Transient
    private var _source: ACParameterControllableSource? = null

    /**
     * Same rule as _source: only the two-argument constructor fills it, and model throws while it
     * is null.
     */
    @DontSerialize
    @Transient
    private var _model: CModel? = null

    /** キーフォームの補間後のフォーム */
    abstract val interpolatedForm: ACForm

    /** デフォーマによる変形後のフォーム（変形しないときは null） */
    open val deformedForm: ACForm?
        get() = null

    /** アフェクタ（接着など）の作用後のフォーム */
    open val affectedForm: ACForm?
        get() = null

    /** アニメーション適用後のフォーム */
    abstract val animatedForm: ACForm?

    /** フォームアニメーションのうち、変形前に加わる分を加えたフォーム */
    abstract val localAnimatedForm: ACForm?

    /** モーフターゲットを加えた、範囲に収める前のフォーム */
    @DontSerialize
    @Transient
    var preClampMorphedForm: ACForm? = null

    /** 描画順のずらし量（大きいほど手前） */
    open var relativeDrawOrder: Int = 0

    /**
     * Renamed on the JVM so that this pair does not clash with the property's own
     * getRelativeDrawOrder and setRelativeDrawOrder; both go through the open property, so
     * subclass overrides still apply.
     */
    @JvmName("relativeDrawOrderValue")
    fun getRelativeDrawOrder(): Int = relativeDrawOrder

    @JvmName("relativeDrawOrderValue")
    fun setRelativeDrawOrder(value: Int) {
        relativeDrawOrder = value
    }

    /** 親パーツのパラメータがキーの範囲の外にあるとき true */
    @DontSerialize
    @Transient
    private var parameterOutsideAnyParents = false

    /**
     * A plain flag that callers set; in this class only isRenderTargetMissing reads it.
     */
    @DontSerialize
    @Transient
    private var renderTargetMissing = false

    /** 結んだパラメータとキーフォームグリッド */
    @DontSerialize
    @Transient
    @get:JvmName("keyformGrid_")
    val keyformGrid: KeyformBinder = KeyformBinder()

    /** 逆シリアライズ用 */
    constructor() : super()

    /**
     * Model and source are stored first, and then the grid is bound to the model's parameters and
     * the source's keyform grid; reinitForms repeats the same binding later.
     */
    constructor(model: CModel, source: ACParameterControllableSource) : super(source.localName) {
        _model = model
        _source = source
        keyformGrid.bind(model, source)
    }

    fun get_source(): ACParameterControllableSource = _source!!

    open val source: ACParameterControllableSource
        get() = get_source()

    @get:JvmName("model_")
    val model: CModel
        get() = _model!!

    open val guid: CParameterControllableGuid
        get() = source.guid

    open val id: CParameterControllableId
        get() = source.id

    fun getKeyformGrid(): KeyformBinder = keyformGrid

    /** 変形の前のフォーム */
    open val preDeformForm: ACForm
        get() = localAnimatedForm ?: interpolatedForm

    /** アニメーションの前のフォーム */
    open val preAnimateForm: ACForm
        get() = affectedForm ?: deformedForm ?: preDeformForm

    /** 最終的なフォーム */
    open val calculatedForm: ACForm
        get() = animatedForm ?: preAnimateForm

    /** パラメータの現在値がちょうどキーの上にあるとき、そのキーフォーム */
    open val currentKeyform: ACForm?
        get() {
            val s = source
            // findKeyform returns a grid point only when the model's current parameter values sit
            // exactly on its keys, so any position between keys gives null here.
            val onGrid = s.keyformGridSource.findKeyform(model.parameterSet) ?: return null
            // The grid point's key may still name a keyform that findKeyForm cannot resolve, and
            // that case also yields null.
            return s.findKeyForm(onGrid.keyformKey)
        }

    abstract fun setAnimatedForm(form: ACForm?)

    abstract fun setLocalAnimatedForm(form: ACForm?)

    /** ソースの形の構成が変わったときに呼ばれる。キーフォームグリッドを結び直す */
    open fun reinitForms() {
        // Rebinds against the same model and the source's current grid, so changes to the grid or
        // to its bindings made on the source show up in this instance.
        keyformGrid.bind(model, source)
    }

    fun isParameterOutsideAnyParents(): Boolean = parameterOutsideAnyParents

    fun setParameterOutsideAnyParents(value: Boolean) {
        parameterOutsideAnyParents = value
    }

    /** 自分か上のパーツのパラメータがキーの範囲の外にあるとき true */
    fun isParameterOutsideInHierarchy(): Boolean = parameterOutsideAnyParents || interpolatedForm.isParameterOutside()

    fun isRenderTargetMissing(): Boolean = renderTargetMissing

    fun setRenderTargetMissing(value: Boolean) {
        renderTargetMissing = value
    }

    //------------------------------------------------------------
    // points
    //------------------------------------------------------------

    abstract fun getAllPointRefEx(): List<IPointRefEx>

    /**
     * JvmName keeps this getter apart from the abstract getAllPointRefEx on the JVM; every read
     * calls that function again instead of caching the list.
     */
    @get:JvmName("allPointRefEx_")
    val allPointRefEx: List<IPointRefEx>
        get() = getAllPointRefEx()

    abstract fun getNearestPointRefEx(posOnCanvas: GVector2): DistancedPoint<IPointRefEx>?

    abstract fun getPointRefsInRange(posOnCanvas: GVector2, range: Float, ret: List<DistancedPoint<IPointRef>>)
}
