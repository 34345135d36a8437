/*
 * Describes the Screen blend for PSD layers by pairing its four-character key with
 * BlendMode.Screen and a display name that Messages.translate looks up once, when the companion
 * object first loads.
 */
package com.telvifen.graphics.psd.blend

import app.text.Messages
import com.telvifen.graphics.psd.layer.BlendMode
import com.telvifen.serialize.SerializableClass

@SerializableClass
class CBlend_Screen : ACBlend() {
    override fun getName(): String = NAME
    override fun getKey(): String = BLEND_KEY
    override fun getBlendMode(): BlendMode = BlendMode.Screen

    /**
     * nameConstant and keyConstant give the same values as getName and getKey without needing an
     * instance.
     */
    companion object {
        val nameConstant: String
            get() = NAME

        val keyConstant: String
            get() = BLEND_KEY

        val BLEND_KEY = "scrn"
        private val BLEND_KEY_TYPE = BlendMode.Screen
        private val NAME = Messages.translate("COR3-0044")
    }
}
