/*
 * Ties Hue to a fixed key and a translated name, served per instance by the ACBlend overrides and
 * statically by the companion getters.
 */
package com.telvifen.graphics.psd.blend

import app.text.Messages
import com.telvifen.graphics.psd.layer.BlendMode
import com.telvifen.serialize.SerializableClass

/**
 * Hue のブレンドを処理する
 */
@SerializableClass
class CBlend_Hue : ACBlend() {
    override fun getName(): String {
        return NAME
    }

    override fun getKey(): String {
        return BLEND_KEY
    }

    override fun getBlendMode(): BlendMode {
        return BlendMode.Hue
    }

    companion object {
        val nameConstant: String
            get() = NAME

        val keyConstant: String
            get() = BLEND_KEY

        val blendKey: String
            get() = BLEND_KEY

        val name: String
            get() = NAME

        /**
         * The trailing space belongs to the key and keeps it four characters long, like the other
         * keys.
         */
        private val BLEND_KEY: String = "hue "
        private val NAME: String = Messages.translate("COR3-0366")
    }
}
