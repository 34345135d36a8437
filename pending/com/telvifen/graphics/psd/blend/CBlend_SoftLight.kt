package com.telvifen.graphics.psd.blend

import app.text.Messages
import com.telvifen.graphics.psd.layer.BlendMode
import com.telvifen.serialize.SerializableClass

@SerializableClass
class CBlend_SoftLight : ACBlend() {
    override val name: String
        get() = NAME
    override val key: String
        get() = BLEND_KEY
    override val blendMode: BlendMode
        get() = BlendMode.SoftLight

    /**
     * The key is a four-character code; NAME is translated once, when the class is first loaded.
     */
    companion object {
        val BLEND_KEY = "sLit"
        val NAME = Messages.translate("COR3-0375")
    }
}
