/*
 * Ties LighterColor to a fixed key and a translated name, exposed per instance through the ACBlend
 * overrides and statically through the companion getters.
 */
package com.telvifen.graphics.psd.blend

import app.text.Messages
import com.telvifen.graphics.psd.layer.BlendMode
import com.telvifen.serialize.SerializableClass

/**
 * LighterColor  のブレンドを処理する
 */
@SerializableClass
class CBlend_LighterColor : ACBlend() {
    override fun getName(): String {
        return NAME
    }

    override fun getKey(): String {
        return BLEND_KEY
    }

    override fun getBlendMode(): BlendMode {
        return BlendMode.LighterColor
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

        private val BLEND_KEY: String = "lgCl"
        /**
         * Translated once when the companion initializes, so getName and both name getters share
         * this one stored string.
         */
        private val NAME: String = Messages.translate("COR3-0368")
    }
}
