/*
 * Adapts chainFunc to a one-argument function of a parameter id: each call forwards the stretch
 * flag, widener as self and kf, all fixed at construction, together with the given id.
 */
package com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.model

import com.telvifen.cubism.doc.model.id.CParameterId

internal class DefaultValueResetter(
    private val stretch: Boolean,
    private val widener: AttributePalette,
    private val kf: AttributePalette.DefaultValueType,
) : (CParameterId) -> Unit {
    override fun invoke(paramId: CParameterId) {
        chainFunc(
            stretch = stretch,
            self = widener,
            kf = kf,
            paramId = paramId
        )
    }
}
