/*
 * Defines the blend entry keyed "diss" that maps to BlendMode.Dissolve. ACBlend.keyMap registers
 * one shared instance, and toString gives the translated name followed by "(diss)".
 */
package com.telvifen.graphics.psd.blend

import com.telvifen.graphics.psd.layer.BlendMode
import com.telvifen.serialize.SerializableClass
import app.text.Messages

/**
 *
 * 濃度
 */
@SerializableClass
class CBlend_Dissolve : ACBlend() {

    //----[work valiables]----------------------------------------------
    override fun getKey(): String = BLEND_KEY

    override fun getName(): String = NAME


    override fun getBlendMode(): BlendMode = BlendMode.Dissolve

    companion object {
        //----[difinitions]----------------------------------------------
        private val BLEND_KEY = "diss"
        /**
         * keyConstant lets ACBlend.keyMap read the key without building an instance of this class.
         */
        val keyConstant: String
            get() = BLEND_KEY

        private val NAME = Messages.translate("COR3-0361")
        val nameConstant: String
            get() = NAME
    }
}
