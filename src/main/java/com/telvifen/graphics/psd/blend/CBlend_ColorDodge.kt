/*
 * Defines the blend entry keyed "div " that maps to BlendMode.ColorDodge. Its single shared
 * instance lives in ACBlend.keyMap.
 */
package com.telvifen.graphics.psd.blend

import com.telvifen.graphics.psd.layer.BlendMode
import com.telvifen.serialize.SerializableClass
import app.text.Messages

/**
 *
 * 覆い焼き
 */
@SerializableClass
class CBlend_ColorDodge : ACBlend() {

    //----[work valiables]----------------------------------------------
    override fun getKey(): String = BLEND_KEY

    override fun getName(): String = NAME


    override fun getBlendMode(): BlendMode = BlendMode.ColorDodge

    companion object {
        //----[difinitions]----------------------------------------------
        private val BLEND_KEY = "div "
        /**
         * The trailing space is one of the key's four characters. A trimmed "div" would miss the
         * keyMap entry, and getBlend would then return a CBlend_NotSupported.
         */
        val keyConstant: String
            get() = BLEND_KEY

        private val NAME = Messages.translate("COR3-0357")
        val nameConstant: String
            get() = NAME
    }
}
