package com.telvifen.graphics.psd.blend

import com.telvifen.graphics.psd.layer.BlendMode
import com.telvifen.serialize.SerializableClass
import app.text.Messages

/**
 *
 * 暗い色
 */
@SerializableClass
class CBlend_DarkerColor : ACBlend() {

    //----[work valiables]----------------------------------------------
    override val key: String
        get() = BLEND_KEY

    /**
     * The name is localized once, when the companion loads.
     */
    override val name: String
        get() = NAME


    override val blendMode: BlendMode
        get() = BlendMode.DarkerColor

    companion object {
        //----[difinitions]----------------------------------------------
        private val BLEND_KEY = "dkCl"
        /**
         * The key is case-sensitive: "dkCl" as it stands.
         */
        val keyConstant: String
            get() = BLEND_KEY

        private val NAME = Messages.translate("COR3-0359")
        val nameConstant: String
            get() = NAME
    }
}
