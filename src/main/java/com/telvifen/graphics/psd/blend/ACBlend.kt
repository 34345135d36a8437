package com.telvifen.graphics.psd.blend

import com.telvifen.graphics.psd.layer.BlendMode
import com.telvifen.serialize.SerializableClass

/**
 * Base for blend modes. Each subclass pairs a 4-character key with a display name and a BlendMode.
 */
@SerializableClass
abstract class ACBlend {

    /*
     * 取得関数
     */
    /**
     * @return 4文字のブレンドキー
     */
    abstract fun getKey(): String

    /**
     * @return 人間が読める名前（ブレンド名）
     */
    abstract fun getName(): String

    abstract fun getBlendMode(): BlendMode

    /*
     * 文字列
     */
    override fun toString(): String {
        // For example, a name of "X" with key "dark" gives "X(dark)".
        return "${getName()}(${getKey()})"
    }

    companion object {

        /**
         * One shared instance per key, built on first use (the subclasses need this class
         * initialised first). A subclass left out of this map is looked up as unsupported, even
         * though it exists. Callers can read the map but cannot replace it.
         */
        val keyMap: HashMap<String, ACBlend> by lazy { HashMap<String, ACBlend>().also {
            it[CBlend_Normal.keyConstant] = CBlend_Normal()
            it[CBlend_Multiply.keyConstant] = CBlend_Multiply()
            it[CBlend_Screen.keyConstant] = CBlend_Screen()
            it[CBlend_Overray.keyConstant] = CBlend_Overray()

            it[CBlend_LinearDodge.keyConstant] = CBlend_LinearDodge()
            it[CBlend_Dissolve.keyConstant] = CBlend_Dissolve()
            it[CBlend_Darken.keyConstant] = CBlend_Darken()
            it[CBlend_Lighten.keyConstant] = CBlend_Lighten()
            it[CBlend_ColorBurn.keyConstant] = CBlend_ColorBurn()
            it[CBlend_LinearBurn.keyConstant] = CBlend_LinearBurn()
            it[CBlend_LighterColor.keyConstant] = CBlend_LighterColor()
            it[CBlend_DarkerColor.keyConstant] = CBlend_DarkerColor()
            it[CBlend_ColorDodge.keyConstant] = CBlend_ColorDodge()
            it[CBlend_SoftLight.keyConstant] = CBlend_SoftLight()
            it[CBlend_HardLight.keyConstant] = CBlend_HardLight()
            it[CBlend_VividLight.keyConstant] = CBlend_VividLight()
            it[CBlend_LinearLight.keyConstant] = CBlend_LinearLight()
            it[CBlend_PinLight.keyConstant] = CBlend_PinLight()
            it[CBlend_HardMix.keyConstant] = CBlend_HardMix()
            it[CBlend_Difference.keyConstant] = CBlend_Difference()
            it[CBlend_Exclusion.keyConstant] = CBlend_Exclusion()
            it[CBlend_Subtract.keyConstant] = CBlend_Subtract()
            it[CBlend_Divide.keyConstant] = CBlend_Divide()
            it[CBlend_Hue.keyConstant] = CBlend_Hue()
            it[CBlend_Saturation.keyConstant] = CBlend_Saturation()
            it[CBlend_Color.keyConstant] = CBlend_Color()
            it[CBlend_Luminosity.keyConstant] = CBlend_Luminosity()
        } }

        /**
         * The shared instance for the key of [blend], or [blend] itself when its key is not registered.
         */
        fun create(blend: ACBlend): ACBlend {
            return keyMap[blend.getKey()] ?: blend
        }

        //Keyからブレンドデータを返す
        fun getBlend(key: String): ACBlend {
            // Keys are compared exactly, so case and any trailing space such as in "div " must
            // match.
            val ret = keyMap[key]

            if (ret != null) {
                return ret
            }

            System.err.printf("getBlend() not supported : %s\t\t\t\t\t@@IBlend\n", key)
            // Unknown keys never return null. A fresh CBlend_NotSupported carrying the key is
            // returned and a warning goes to stderr.
            return CBlend_NotSupported(key)
        }
    }
}
