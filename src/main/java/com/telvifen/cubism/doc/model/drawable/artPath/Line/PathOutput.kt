/*
 * Accumulates the points made while a line is built, with the width, colour and alpha at each
 * point, plus the style and whether the path is closed.
 */
package com.telvifen.cubism.doc.model.drawable.artPath.Line

import com.telvifen.graphics3d.type.GVector2
import com.telvifen.type.CColor

/**
 * 線を作る途中の点の並び: 曲線の上の点と、そこでの太さ・色・不透明度。
 */
class PathOutput {

    /** 線の描き方 */
    enum class Style {
        /** 色だけで塗る */
        PLAIN,

        /** ブラシのテクスチャを貼る */
        TEXTURED
    }

    /**
     * The lists are public and mutable, and points() returns this same list.
     */
    val points: ArrayList<GVector2> = ArrayList()
    val widths: ArrayList<Float> = ArrayList()
    val colors: ArrayList<CColor> = ArrayList()
    val alphas: ArrayList<Float> = ArrayList()

    @get:JvmName("style_")
    @set:JvmName("style_")
    var style: Style = Style.PLAIN

    @get:JvmName("isClosed_")
    @set:JvmName("setClosed_")
    var isClosed: Boolean = false

    fun points(): ArrayList<GVector2> = points

    /**
     * A null style falls back to PLAIN.
     */
    fun setStyle(style: Style?) {
        this.style = style ?: Style.PLAIN
    }

    fun setClosed(closed: Boolean) {
        isClosed = closed
    }
}
