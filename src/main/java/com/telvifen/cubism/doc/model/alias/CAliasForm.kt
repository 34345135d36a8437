/*
 * Alias keyform with no fields of its own. The source constructor links it to its CAliasSource,
 * and interpolate__testImpl runs the base interpolation while ignoring the selection state.
 */
package com.telvifen.cubism.doc.model.alias

import com.telvifen.cubism.doc.model.ACForm
import com.telvifen.cubism.doc.model.ModelingSelectionState
import com.telvifen.cubism.doc.model.interpolator.KeyformGridSource
import com.telvifen.cubism.doc.model.param.CParameterSet
import com.telvifen.serialize.SerializableClass

/**
 * エイリアスのフォーム: 不透明度・描画順・乗算色・スクリーン色。
 */
@SerializableClass
class CAliasForm() : ACForm() {

    constructor(source: CAliasSource?) : this() {
        _source = source
    }

    /** [grid] のキーフォームを [parameters] の値で補間する */
    fun interpolate__testImpl(selectionState: ModelingSelectionState?, grid: KeyformGridSource, parameters: CParameterSet) {
        interpolate(grid, parameters)
    }
}
