/*
 * Defines the blend entry keyed "fdiv" that maps to BlendMode.Divide. ACBlend.keyMap holds one
 * shared instance, and create swaps any other instance carrying this key for that shared one.
 */
package com.telvifen.graphics.psd.blend

import com.telvifen.graphics.psd.layer.BlendMode
import com.telvifen.serialize.SerializableClass
import app.text.Messages

/**
 *
 * 除算
 */
@SerializableClass
class CBlend_Divide : ACBlend() {

    //----[work valiables]----------------------------------------------
    override fun getKey(): String = BLEND_KEY

    override fun getName(): String = NAME


    override fun getBlendMode(): BlendMode = BlendMode.Divide

    companion object {
        //----[difinitions]----------------------------------------------
        private val BLEND_KEY = "fdiv"
        val keyConstant: String
            get() = BLEND_KEY

        /**
         * Translated once, when the companion is first initialised.
         */
        private val NAME = Messages.translate("COR3-0362")
        val nameConstant: String
            get() = NAME
    }
}
