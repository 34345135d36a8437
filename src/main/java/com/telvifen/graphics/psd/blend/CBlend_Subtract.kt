/*
 * Describes the Subtract blend for PSD layers by pairing its four-character key with
 * BlendMode.Subtract and a display name that Messages.translate looks up once, when the companion
 * object first loads.
 */
package com.telvifen.graphics.psd.blend

import app.text.Messages
import com.telvifen.graphics.psd.layer.BlendMode
import com.telvifen.serialize.SerializableClass

@SerializableClass
class CBlend_Subtract : ACBlend() {
    override fun getName(): String = NAME
    override fun getKey(): String = BLEND_KEY
    override fun getBlendMode(): BlendMode = BlendMode.Subtract

    companion object {
        val nameConstant: String
            get() = NAME

        val keyConstant: String
            get() = BLEND_KEY

        val BLEND_KEY = "fsub"
        val NAME = Messages.translate("COR3-0376")
    }
}
