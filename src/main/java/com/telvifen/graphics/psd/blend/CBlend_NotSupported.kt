/*
 * Holds any blend key in a serialized field, names it by adding a " [Not Supported]" suffix, and
 * reports BlendMode.Normal for every key.
 */
package com.telvifen.graphics.psd.blend

import com.telvifen.graphics.psd.layer.BlendMode
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize

@SerializableClass
class CBlend_NotSupported (
    blendKey: String = "Not Initialized"
) : ACBlend() {
    @Serialize
    lateinit var blendKey: String

    init {
        this.blendKey = blendKey
    }

    override fun getKey(): String {
        return blendKey
    }

    /**
     * For example, the default key gives "Not Initialized [Not Supported]".
     */
    override fun getName(): String {
        return getKey() + " [Not Supported]"
    }

    override fun getBlendMode(): BlendMode {
        return BlendMode.Normal
    }
}
