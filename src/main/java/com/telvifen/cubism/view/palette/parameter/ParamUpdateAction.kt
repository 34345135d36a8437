/*
 * On an event, the model's source rebuilds its parameter instances while keeping their current
 * values. Then the palette's pack updates its parameters with the flag set to true.
 */
package com.telvifen.cubism.view.palette.parameter

import com.telvifen.cubism.doc.model.CModel
import jp.lanlanex.ui.event.UiEvent

class ParamUpdateAction(
    private val model: CModel,
    private val paramState: ParameterPalette
) : Function1<UiEvent?, Unit> {
    override fun invoke(p1: UiEvent?) {
        this.model.source.updateParamInstanceKeepValue()
        paramState.pack.updateParameter(true)
    }
}
