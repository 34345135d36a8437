package com.telvifen.graphics.psd.blend

import app.text.Messages
import com.telvifen.graphics.psd.layer.BlendMode
import com.telvifen.serialize.SerializableClass

@SerializableClass
class CBlend_Subtract : ACBlend() {
    override val name: String
        get() = NAME
    override val key: String
        get() = BLEND_KEY
    override val blendMode: BlendMode
        get() = BlendMode.Subtract

    /**
     * The key is a four-character code; NAME is translated once, when the class is first loaded.
     */
    companion object {
        val BLEND_KEY = "fsub"
        val NAME = Messages.translate("COR3-0376")
    }
}
