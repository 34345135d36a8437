/*
 * Defines the blend entry keyed "idiv" that maps to BlendMode.ColorBurn. ACBlend.keyMap registers
 * one shared instance, and toString gives the translated name followed by "(idiv)".
 */
package com.telvifen.graphics.psd.blend

import com.telvifen.graphics.psd.layer.BlendMode
import com.telvifen.serialize.SerializableClass
import app.text.Messages

/**
 *
 * 焼き込み
 */
@SerializableClass
class CBlend_ColorBurn : ACBlend() {

    //----[work valiables]----------------------------------------------
    override fun getKey(): String = BLEND_KEY


    override fun getName(): String = NAME


    override fun getBlendMode(): BlendMode = BlendMode.ColorBurn

    companion object {
        //----[difinitions]----------------------------------------------
        private val BLEND_KEY = "idiv"
        /**
         * keyConstant exposes the private key, so ACBlend.keyMap can register this class without
         * first building an instance to ask.
         */
        val keyConstant: String
            get() = BLEND_KEY

        private val NAME = Messages.translate("COR3-0356")
        val nameConstant: String
            get() = NAME
    }
}
