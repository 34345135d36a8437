/*
 * Defines the blend entry keyed "colr" that maps to BlendMode.Color. ACBlend.keyMap holds one
 * shared instance under keyConstant, so getBlend("colr") returns that instance.
 */
package com.telvifen.graphics.psd.blend

import com.telvifen.graphics.psd.layer.BlendMode
import com.telvifen.serialize.SerializableClass
import app.text.Messages

/**
 *
 * カラー
 */
@SerializableClass
class CBlend_Color : ACBlend() {

    //----[work valiables]----------------------------------------------
    override fun getKey(): String = BLEND_KEY


    override fun getName(): String = NAME


    override fun getBlendMode(): BlendMode = BlendMode.Color

    companion object {
        //----[difinitions]----------------------------------------------
        private val BLEND_KEY = "colr"
        val keyConstant: String
            get() = BLEND_KEY

        /**
         * The name is translated once, when the companion is first initialised, and every instance
         * returns that same string.
         */
        private val NAME = Messages.translate("CUBI-0513")
        val nameConstant: String
            get() = NAME
    }
}
