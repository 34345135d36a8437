package com.telvifen.graphics.psd.blend

import com.telvifen.graphics.psd.layer.BlendMode
import com.telvifen.serialize.SerializableClass
import app.text.Messages

/**
 *
 * 比較（暗）
 */
@SerializableClass
class CBlend_Darken : ACBlend() {

    //----[work valiables]----------------------------------------------
    override val key: String
        get() = BLEND_KEY

    /**
     * The name is localized once, when the companion loads.
     */
    override val name: String
        get() = NAME


    override val blendMode: BlendMode
        get() = BlendMode.Darken

    companion object {
        //----[difinitions]----------------------------------------------
        private val BLEND_KEY = "dark"
        /**
         * keyMap registers this class under this key.
         */
        val keyConstant: String
            get() = BLEND_KEY

        private val NAME = Messages.translate("COR3-0358")
        val nameConstant: String
            get() = NAME
    }
}
