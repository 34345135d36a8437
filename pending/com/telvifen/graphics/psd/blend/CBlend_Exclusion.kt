package com.telvifen.graphics.psd.blend

import com.telvifen.graphics.psd.layer.BlendMode
import com.telvifen.serialize.SerializableClass
import app.text.Messages

/**
 *
 * 除外
 */
@SerializableClass
class CBlend_Exclusion : ACBlend() {

    //----[work valiables]----------------------------------------------
    override val key: String
        get() = BLEND_KEY

    /**
     * The name is localized once, when the companion loads.
     */
    override val name: String
        get() = NAME


    override val blendMode: BlendMode
        get() = BlendMode.Exclusion

    companion object {
        //----[difinitions]----------------------------------------------
        private val BLEND_KEY = "smud"
        /**
         * The key is "smud", not derived from the mode name; keyMap registers this class under it.
         */
        val keyConstant: String
            get() = BLEND_KEY

        private val NAME = Messages.translate("COR3-0363")
        val nameConstant: String
            get() = NAME
    }
}
