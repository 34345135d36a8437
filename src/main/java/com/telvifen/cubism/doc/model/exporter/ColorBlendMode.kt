/*
 * Maps each color blend mode to the integer code written on export; fromCode reverses this with a
 * linear search over values and gives null for codes it does not know.
 */
package com.telvifen.cubism.doc.model.exporter

/**
 * 書き出したモデルの描画オブジェクトの色の合成のしかた（ブレンドモードの値の下位 8 ビット）。
 *
 * @property code 書き出すときの値
 */
enum class ColorBlendMode(val code: Int) {
    Normal(0),
    AddCompatible(1),
    MultiplyCompatible(2),
    Add(3),
    AddEmission(4),
    Darken(5),
    Multiply(6),
    ColorBurn(7),
    LinearBurn(8),
    Lighten(9),
    Screen(10),
    ColorDodge(11),
    Overlay(12),
    SoftLight(13),
    HardLight(14),
    LinearLight(15),
    Hue(16),
    Color(17);

    companion object {
        /** [code] の合成のしかた（知らない値なら null） */
        fun fromCode(code: Int): ColorBlendMode? = values().firstOrNull { it.code == code }
    }
}
