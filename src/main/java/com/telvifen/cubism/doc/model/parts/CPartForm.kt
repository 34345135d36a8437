/*
 * Holds the per-keyform values of a part and links back to its part definition and, when the form
 * is used for display, to the drawing entity.
 */
package com.telvifen.cubism.doc.model.parts

import com.telvifen.cubism.doc.model.ACForm
import com.telvifen.cubism.doc.model.param.CParameterSet
import com.telvifen.cubism.doc.model.interpolator.KeyformGridSource
import com.telvifen.cubism.doc.model.ModelingSelectionState
import com.telvifen.graphics3d.entity.GEntity
import com.telvifen.serialize.DontSerialize
import com.telvifen.serialize.SerializableClass

/**
 * パーツのフォーム: 不透明度・描画順・乗算色・スクリーン色（[ACForm] の値だけを持つ）。
 */
@SerializableClass
class CPartForm() : ACForm() {

    /** このフォームを表示に使うインスタンス（キーフォームでは null） */
    @DontSerialize
    @Transient
    var entity: GEntity? = null

    constructor(source: CPartSource?, entity: GEntity?) : this() {
        _source = source
        this.entity = entity
    }

    /**
     * The inherited source is cast, so this throws when the form was built without a part.
     */
    override val source: CPartSource
        get() = _source as CPartSource

    /** [grid] のキーフォームを [parameters] の値で補間する */
    fun interpolate__testImpl(selectionState: ModelingSelectionState?, grid: KeyformGridSource, parameters: CParameterSet) {
        // The selection state is not used; only the grid and parameters are passed on.
        interpolate(grid, parameters)
    }
}
