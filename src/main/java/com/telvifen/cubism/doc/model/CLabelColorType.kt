package com.telvifen.cubism.doc.model

import com.telvifen.serialize.SerializableClass

/**
 * ラベル色の種類。[CUSTOM] は [CLabelColor.customizedColor] を使う。
 *
 * @property rgb その色（[UNDEFINED] と [CUSTOM] は使わない）
 */
@SerializableClass
enum class CLabelColorType(val rgb: Int) {
    UNDEFINED(0x000000),
    RED(0xFF7B7B),
    ORANGE(0xFFB366),
    YELLOW(0xF5E05B),
    GREEN(0x86D97E),
    BLUE(0x7FB2F0),
    PURPLE(0xB99AE8),
    GRAY(0xA0A0A0),
    /**
     * UNDEFINED and CUSTOM share a value, so look the type up by name, never by rgb.
     */
    CUSTOM(0x000000)
}
