package com.telvifen.cubism.doc.animation.movie.effect

import com.telvifen.cubism.doc.model.id.CAttrId

/** Attribute ids with a set meaning across effects. */
interface ICMvEffectDef {
    /**
     * modelOnlyAttrId() returns frameStepAttrId itself, so a test for either id also matches the
     * other. Opacity is the one default visual attribute excluded from freezing.
     */
    companion object {
        /** The frame step attribute (of a parameter group or of the visual effect). */
        val frameStepAttrId: CAttrId = CAttrId("frameStep")

        /** An attribute that frame stepping leaves alone. */
        val frameStepExemptAttrId: CAttrId = CAttrId("frameStepExempt")

        /** The attribute shown on model tracks only: the frame step of the visual effect. */
        fun modelOnlyAttrId(): CAttrId = frameStepAttrId

        /** The default visual attribute that is not held by freeze mode: the opacity. */
        fun nonFreezableAttrId(): CAttrId = CMvEffect_VisualDefault.ATTR_OPACITY
    }
}
