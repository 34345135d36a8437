/*
 * Wraps a Swing EtchedBorder as a CBorder, keeping it in the inherited jBorder field. EtchedBorder
 * has no setters, so each property setter builds a new EtchedBorder that copies the other two
 * attributes from the current one and then swaps it into jBorder. The getters read the current
 * instance through jEtchedBorder, which casts jBorder.
 */
package com.telvifen.ui.border

import com.telvifen.inspector.HideInInspector
import com.telvifen.type.CColor
import java.awt.Color
import javax.swing.border.Border
import javax.swing.border.EtchedBorder

/**
 * エッチされたボーダーを表します。
 */
@Suppress("MemberVisibilityCanBePrivate")
class CEtchedBorder : CBorder {

    /**
     * デフォルトコンストラクタ。デフォルトは、lowered形式のエッチングです。
     */
    constructor() {
        // The no-argument EtchedBorder is lowered and has null highlight and shadow colors, so
        // Swing takes both colors from the component when it paints.
        jBorder = EtchedBorder()
    }

    /**
     * 指定されたカラーを使用してlowered形式のエッチングを作成します。
     * @param highlight highlightの色
     * @param shadow shadowの色
     */
    constructor(highlight: Color, shadow: Color) {
        jBorder = EtchedBorder(highlight, shadow)
    }

    /**
     * 指定されたhilight / shadowの色でexplicitなエッチングを作成します。nullの場合は、コンポーネントの色によって異なります。
     *
     * @param isLowered Loweredの場合はtrue、そうでない場合はfalse
     * @param highlight エッチされる高光の色
     * @param shadow エッチングの影の色
     */
    constructor(isLowered: Boolean, highlight: CColor? = null, shadow: CColor? = null) {
        // A null highlight or shadow is passed on as null, so Swing works that color out from the
        // component at paint time.
        jBorder = EtchedBorder(
            if (isLowered)
                EtchedBorder.LOWERED
            else
                EtchedBorder.RAISED,
            highlight?.jColor, shadow?.jColor
        )
    }

    /**
     * 内部の [EtchedBorder] を返します。
     */
    @HideInInspector
    val jEtchedBorder: EtchedBorder
        get() = jBorder!! as EtchedBorder

    /**
     * このプロパティが `true` の場合, lowered type で描画します。
     */
    open var isLowered: Boolean
        get() = jEtchedBorder.etchType == EtchedBorder.LOWERED
        set(isLowered) {
            // The arguments are read from the old border before jBorder is reassigned, so only the
            // etch type changes and the raw colors, including null ones, carry over.
            jBorder = EtchedBorder(
                if (isLowered)
                    EtchedBorder.LOWERED
                else
                    EtchedBorder.RAISED,
                jEtchedBorder.highlightColor,
                jEtchedBorder.shadowColor
            )
        }

    /**
     * エッチング後のハイライトカラーを取得・設定します。 null の場合、 `java.awt` のエッチカラーを使用します。
     */
    open var hilightColor: CColor?
        get() = jEtchedBorder.highlightColor?.let { CColor(it) }
        set(highlightColor) {
            // The etch type and shadow color are copied from the current border, and passing null
            // for the highlight restores the color taken from the component.
            jBorder = EtchedBorder(
                jEtchedBorder.etchType,
                highlightColor?.jColor,
                jEtchedBorder.shadowColor
            )
        }

    /**
     * エッチングの影の色を取得・設定します。 null の場合、 `java.awt` のエッチング色を使用します。
     */
    open var shadowColor: CColor?
        get() = jEtchedBorder.shadowColor?.let { CColor(it) }
        set(shadowColor) {
            // This mirrors the highlight setter, except that the shadow color is the one replaced.
            jBorder = EtchedBorder(
                jEtchedBorder.etchType,
                jEtchedBorder.highlightColor,
                shadowColor?.jColor
            )
        }
}
