/*
 * Wraps a Swing LineBorder as a CBorder. LineBorder is immutable, so each of color, thickness and
 * isRoundedCorners is changed by building a new LineBorder from the new value and the other two
 * current values, then storing it in jBorder. The inspector annotations give each property an
 * order value.
 */
package com.telvifen.ui.border

import com.telvifen.inspector.BooleanDef
import com.telvifen.inspector.HideInInspector
import com.telvifen.inspector.IntDef
import com.telvifen.inspector.ObjectDef
import com.telvifen.type.CColor
import java.awt.Color
import javax.swing.border.LineBorder

/**
 * 単一の [Color] と `thickness` を持つ単純な線の境界線を提供します。
 */
@Suppress("MemberVisibilityCanBePrivate")
class CLineBorder : CBorder {

    /**
     * 内部 [LineBorder] を返します。
     */
    @HideInInspector
    val jLineBorder: LineBorder
        get() = jBorder!! as LineBorder

    /**
     * 線を表示するのに使用する色を取得・設定します。
     */
    @ObjectDef(order = 100)
    open var color: CColor
        get() = CColor(jLineBorder.lineColor)
        set(color) {
            jBorder = LineBorder(
                color.jColor,
                jLineBorder.thickness,
                jLineBorder.roundedCorners
            )
        }

    /**
     * ボーダーの厚さをピクセル単位で取得・設定します。
     */
    @IntDef(min = 1, max = 100, order = 150)
    open var thickness: Int
        get() = jLineBorder.thickness
        set(thickness) {
            jBorder = LineBorder(
                jLineBorder.lineColor,
                thickness,
                jLineBorder.roundedCorners
            )
        }

    /**
     * このボーダーの角が四角か丸か判断します。
     */
    @BooleanDef(order = 200)
    open var isRoundedCorners: Boolean
        get() = jLineBorder.roundedCorners
        set(roundedCorners) {
            jBorder = LineBorder(
                jLineBorder.lineColor,
                jLineBorder.thickness,
                roundedCorners)
        }

    /**
     * デフォルトコンストラクタ。 [Color] に `black` が使用されます。
     */
    constructor() {
        // LineBorder(Color) uses thickness 1 with square corners.
        jBorder = LineBorder(Color.BLACK)
    }

    /**
     * 指定された色、厚さ、角の形状でラインボーダーを作成します。
     *
     * @param color       色。
     * @param thickness     厚さ (ピクセル単位)。
     * @param roundedCorners   true の場合、角は丸みを帯びています。
     */
    constructor(color: CColor, thickness: Int = 1, roundedCorners: Boolean = false) {
        // With the defaults, CLineBorder(c) gives a square-cornered border of thickness 1 in c.
        jBorder = LineBorder(color.jColor, thickness, roundedCorners)
    }

    /**
     * 指定された [LineBorder] を使用して [CLineBorder] を作成します。
     *
     * @param border 線の境界線。
     */
    constructor(border: LineBorder) {
        // The given instance is stored as is; a later property set swaps in a new LineBorder and
        // leaves this one untouched.
        jBorder = border
    }

    /**
     * The values come from the properties, so color is wrapped in a new CColor from the current
     * line color.
     */
    override fun toString(): String {
        // Example output: "CLineBorder( color = …, thickness = 2 , roundedCorners = false )", with
        // color shown by CColor's own toString.
        return "CLineBorder(" +
                " color = $color" +
                " , thickness = $thickness" +
                " , roundedCorners = $isRoundedCorners" +
                " )"
    }
}
