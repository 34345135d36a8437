/*
 * Ties Multiply to a fixed key and a translated name, served by the ACBlend overrides and the
 * companion getters; the companion may also print a debug marker.
 */
package com.telvifen.graphics.psd.blend

import app.text.Messages
import com.telvifen.graphics.psd.layer.BlendMode
import com.telvifen.serialize.SerializableClass
import jp.lanlanex.util.DebugFlags

@SerializableClass
class CBlend_Multiply : ACBlend() {
    override fun getName(): String {
        return NAME
    }

    override fun getKey(): String {
        return BLEND_KEY
    }

    override fun getBlendMode(): BlendMode {
        return BlendMode.Multiply
    }

    companion object {
        val nameConstant: String
            get() = NAME

        val keyConstant: String
            get() = BLEND_KEY

        private val DEBUG: Boolean = true

        /**
         * Runs once, when the companion is first initialized; because DEBUG is always true, only
         * DebugFlags.isDebugEnabled decides whether the marker is printed.
         */
        init {
            if ((DEBUG && DebugFlags.isDebugEnabled())) {
                System.out.println(" < DEBUG : jp.lanlanex.design.psd.blend.Blend_Multiply > ")
            }
        }

        val blendKey: String
            get() = BLEND_KEY

        /**
         * The trailing space belongs to the key.
         */
        private val BLEND_KEY: String = "mul "

        private val BLEND_KEY_TYPE: BlendMode = BlendMode.Multiply

        private val NAME: String = Messages.translate("CUBI-0900")
    }
}
