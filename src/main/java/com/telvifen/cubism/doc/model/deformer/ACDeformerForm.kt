/*
 * Base deformer keyform that adds a transient coordinate type, deformer-local by default. The type
 * is not serialized but is carried along by reinit. Subclasses map a canvas-space form into a
 * parent's local space, and interpolate__testImpl runs the base interpolation while ignoring the
 * selection state.
 */
package com.telvifen.cubism.doc.model.deformer

import com.telvifen.cubism.doc.model.ACForm
import com.telvifen.cubism.doc.model.ModelingSelectionState
import com.telvifen.cubism.doc.model.interpolator.KeyformGridSource
import com.telvifen.cubism.doc.model.param.CParameterSet
import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.doc.CoordType
import com.telvifen.serialize.DontSerialize
import com.telvifen.serialize.SerializableClass

/**
 * デフォーマのフォーム。点や変換はサブクラスが持つ。
 */
@SerializableClass
abstract class ACDeformerForm : ACForm() {

    /** 座標の種類（補間の後に、ソースに合わせて設定する） */
    @DontSerialize
    @Transient
    @get:JvmName("coordType_")
    @set:JvmName("coordType_")
    var coordType: CoordType = CoordType.deformerLocal()

    fun setCoordType(type: CoordType) {
        coordType = type
    }

    /** [grid] のキーフォームを [parameters] の値で補間する */
    fun interpolate__testImpl(grid: KeyformGridSource, parameters: CParameterSet, selectionState: ModelingSelectionState?) {
        interpolate(grid, parameters)
    }

    /**
     * The as? cast skips coordType when the copy source is not a deformer form, leaving the
     * current value.
     */
    override fun reinit(source: ICopyable, param: CopyParam) {
        super.reinit(source, param)
        (source as? ACDeformerForm)?.let { coordType = it.coordType }
    }

    /**
     * Narrows the base source; a source that is not a deformer source fails the cast.
     */
    override val source: ACDeformerSource
        get() = super.source as ACDeformerSource

    /**
     * キャンバス座標のこのフォームを、親のデフォーマ [target] のローカル座標に写した新しいフォーム
     * （写せなければ null）
     */
    abstract fun transformCanvasToTargetDeformerLocal(target: ACDeformer): ACDeformerForm?
}
