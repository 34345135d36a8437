package com.telvifen.graphics.psd.blend

import com.telvifen.graphics.psd.layer.BlendMode
import com.telvifen.serialize.SerializableClass
import app.text.Messages

/**
 *
 * カラー
 */
@SerializableClass
class CBlend_Color : ACBlend() {

    //----[work valiables]----------------------------------------------
    override val key: String
        get() = BLEND_KEY


    /**
     * The name is resolved once, when the companion object loads, and is then reused.
     */
    override val name: String
        get() = NAME


    override val blendMode: BlendMode
        get() = BlendMode.Color

    companion object {
        //----[difinitions]----------------------------------------------
        private val BLEND_KEY = "colr"
        /**
         * This is the key under which ACBlend.keyMap registers this class.
         */
        val keyConstant: String
            get() = BLEND_KEY

        private val NAME = Messages.translate("CUBI-0513")
        val nameConstant: String
            get() = NAME
    }
}
