/*
 * Lists the colour blend modes a drawable can use, each marked with whether drawing it must read
 * the colour already in the render target; only NORMAL, ADD and MULTIPLY are marked false.
 */
package com.telvifen.cubism.doc.model.drawable

import com.telvifen.serialize.SerializableClass

/**
 * 色の合成のしかた。NORMAL / ADD / MULTIPLY は従来の合成で、それ以外はレンダーターゲットを読んで
 * 合成する（[requiresRenderTarget]）。
 */
@SerializableClass
enum class ColorComposition(private val usesRenderTarget: Boolean) {
    NORMAL(false),
    ADD(false),
    MULTIPLY(false),
    ADD_R2(true),
    ADD_R2_TSL(true),
    MULTIPLY_R2(true),
    DARKEN(true),
    COLORBURN_TSL(true),
    LINEARBURN_TSL(true),
    LIGHTEN(true),
    SCREEN(true),
    COLORDODGE_TSL(true),
    OVERLAY(true),
    SOFTLIGHT(true),
    HARDLIGHT(true),
    LINEARLIGHT_TSL(true),
    HSL_HUE(true),
    HSL_COLOR(true);

    /** 下にある色（レンダーターゲット）を読んで合成するとき true */
    fun requiresRenderTarget(): Boolean = usesRenderTarget
}
