package com.telvifen.graphics.psd.blend

import com.telvifen.graphics.psd.layer.BlendMode
import com.telvifen.serialize.SerializableClass
import app.text.Messages

/**
 *
 * 除算
 */
@SerializableClass
class CBlend_Divide : ACBlend() {

    //----[work valiables]----------------------------------------------
    override val key: String
        get() = BLEND_KEY

    /**
     * The name is localized once, when the companion loads.
     */
    override val name: String
        get() = NAME


    override val blendMode: BlendMode
        get() = BlendMode.Divide

    companion object {
        //----[difinitions]----------------------------------------------
        private val BLEND_KEY = "fdiv"
        /**
         * The key is "fdiv"; keyMap registers this class under it.
         */
        val keyConstant: String
            get() = BLEND_KEY

        private val NAME = Messages.translate("COR3-0362")
        val nameConstant: String
            get() = NAME
    }
}
