package com.telvifen.graphics.psd.blend

import com.telvifen.graphics.psd.layer.BlendMode
import com.telvifen.serialize.SerializableClass
import app.text.Messages

/**
 *
 * 焼き込み
 */
@SerializableClass
class CBlend_ColorBurn : ACBlend() {

    //----[work valiables]----------------------------------------------
    override val key: String
        get() = BLEND_KEY


    /**
     * The name is localized once, when the companion loads, not on each access.
     */
    override val name: String
        get() = NAME


    override val blendMode: BlendMode
        get() = BlendMode.ColorBurn

    companion object {
        //----[difinitions]----------------------------------------------
        private val BLEND_KEY = "idiv"
        /**
         * The key is "idiv", not the name of the mode, and lookups must match it exactly.
         */
        val keyConstant: String
            get() = BLEND_KEY

        private val NAME = Messages.translate("COR3-0356")
        val nameConstant: String
            get() = NAME
    }
}
