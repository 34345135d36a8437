/*
 * Defines the blend entry keyed "dkCl" that maps to BlendMode.DarkerColor. ACBlend.keyMap
 * registers it under keyConstant, so create and getBlend resolve "dkCl" to one shared instance.
 */
package com.telvifen.graphics.psd.blend

import com.telvifen.graphics.psd.layer.BlendMode
import com.telvifen.serialize.SerializableClass
import app.text.Messages

/**
 *
 * 暗い色
 */
@SerializableClass
class CBlend_DarkerColor : ACBlend() {

    //----[work valiables]----------------------------------------------
    override fun getKey(): String = BLEND_KEY

    override fun getName(): String = NAME


    override fun getBlendMode(): BlendMode = BlendMode.DarkerColor

    companion object {
        //----[difinitions]----------------------------------------------
        private val BLEND_KEY = "dkCl"
        val keyConstant: String
            get() = BLEND_KEY

        /**
         * The name is fixed when the companion is initialised, and each instance shares it.
         */
        private val NAME = Messages.translate("COR3-0359")
        val nameConstant: String
            get() = NAME
    }
}
