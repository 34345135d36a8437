/*
 * Keyform of a glue that adds a single serialized strength value, intensity, to the base form. It
 * joins keyform blending through the IBlendable overrides: zero clears intensity, and each blend
 * adds the other form's intensity times its weight. A zero followed by blends whose weights sum to
 * 1 therefore gives the weighted average. reinit copies intensity from another CGlueForm after the
 * base copy.
 */
package com.telvifen.cubism.doc.model.affecter.glue

import com.telvifen.core.CopyParam
import com.telvifen.core.IBlendable
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.model.ACForm
import com.telvifen.cubism.doc.model.ModelingSelectionState
import com.telvifen.cubism.doc.model.interpolator.KeyformGridSource
import com.telvifen.cubism.doc.model.param.CParameterSet
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize

/**
 * 接着のフォーム: 接着の強さ（0 なら引き寄せない、1 なら重みの分だけ相手の点へ寄せる）。
 */
@SerializableClass
class CGlueForm() : ACForm() {

    @Serialize
    @get:JvmName("intensity_")
    @set:JvmName("intensity_")
    var intensity: Float = 1f

    /**
     * Plain accessor under the usual Java name, needed because the property's own getter is
     * renamed intensity_.
     */
    fun getIntensity(): Float = intensity

    constructor(source: CGlueSource?) : this() {
        _source = source
    }

    /** [grid] のキーフォームを [parameters] の値で補間する */
    fun interpolate__testImpl(grid: KeyformGridSource, parameters: CParameterSet, selectionState: ModelingSelectionState?) {
        interpolate(grid, parameters)
    }

    override fun zero(): IBlendable {
        super.zero()
        intensity = 0f
        return this
    }

    override fun blend(that: IBlendable, weightOfThat: Float) {
        super.blend(that, weightOfThat)
        // The other form must be a CGlueForm, or the cast fails. Example: after zero, blending 1.0
        // at weight 0.25 and then 0.4 at weight 0.75 gives 0.25 + 0.3 = 0.55.
        intensity += (that as CGlueForm).intensity * weightOfThat
    }

    override fun reinit(source: ICopyable, param: CopyParam) {
        super.reinit(source, param)
        // Same cast rule as blend: only a CGlueForm can be the copy source.
        intensity = (source as CGlueForm).intensity
    }
}
