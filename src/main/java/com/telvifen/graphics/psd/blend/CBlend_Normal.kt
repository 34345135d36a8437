/*
 * Ties Normal to a fixed key and a translated name; instance() fetches the shared blend object by
 * that key, and the companion may print a debug marker.
 */
package com.telvifen.graphics.psd.blend

import app.text.Messages
import com.telvifen.graphics.psd.layer.BlendMode
import com.telvifen.serialize.SerializableClass
import jp.lanlanex.util.DebugFlags

@SerializableClass
class CBlend_Normal : ACBlend() {
    override fun getName(): String {
        return NAME
    }

    override fun getKey(): String {
        return BLEND_KEY
    }

    /**
     * CBlend_NotSupported also reports BlendMode.Normal, so the mode alone does not tell the two
     * classes apart.
     */
    override fun getBlendMode(): BlendMode {
        return BlendMode.Normal
    }

    companion object {
        /** The shared instance registered in [ACBlend.keyMap] */
        fun instance(): ACBlend = ACBlend.getBlend(BLEND_KEY)

        val nameConstant: String
            get() = NAME

        val keyConstant: String
            get() = BLEND_KEY

        private val DEBUG: Boolean = true

        /**
         * Runs once, when the companion is initialized, and prints only when
         * DebugFlags.isDebugEnabled is true, because DEBUG is fixed at true.
         */
        init {
            if ((DEBUG) && DebugFlags.isDebugEnabled()) {
                System.out.println(" < DEBUG : jp.lanlanex.design.psd.blend.Blend_Normal_Original > ")
            }
        }

        val blendKey: String
            get() = BLEND_KEY

        private val BLEND_KEY: String = "norm"

        private val BLEND_KEY_TYPE: BlendMode = BlendMode.Normal

        private val NAME: String = Messages.translate("CUBI-0898")
    }
}
