/*
 * Ties LinearDodge to a fixed key and a translated name, served by the ACBlend overrides and the
 * companion getters; the companion may also print a debug marker.
 */
package com.telvifen.graphics.psd.blend

import app.text.Messages
import com.telvifen.graphics.psd.layer.BlendMode
import com.telvifen.serialize.SerializableClass
import jp.lanlanex.util.DebugFlags

@SerializableClass
class CBlend_LinearDodge : ACBlend() {
    override fun getName(): String {
        return NAME
    }

    override fun getKey(): String {
        return BLEND_KEY
    }

    override fun getBlendMode(): BlendMode {
        return BlendMode.LinearDodge
    }

    companion object {
        val nameConstant: String
            get() = NAME

        val keyConstant: String
            get() = BLEND_KEY

        private val DEBUG: Boolean = true

        /**
         * Runs once, on first use of the companion; DEBUG is always true, so
         * DebugFlags.isDebugEnabled alone decides whether the line goes to standard output.
         */
        init {
            if ((DEBUG && DebugFlags.isDebugEnabled())) {
                System.out.println(" < DEBUG : com.telvifen.graphics.psd.blend.Blend_LinearDoge > ")
            }
        }

        val blendKey: String
            get() = BLEND_KEY

        private val BLEND_KEY: String = "lddg"

        private val BLEND_KEY_TYPE: BlendMode = BlendMode.LinearDodge

        private val NAME: String = Messages.translate("CUBI-0899")
    }
}
