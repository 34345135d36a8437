package com.telvifen.ui.FlatLaF.component

import com.formdev.flatlaf.FlatLaf
import com.telvifen.type.CColor
import com.telvifen.type.CIcon
import com.telvifen.ui.FlatLaF.FlatLaFCommon
import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

/**
 * 背景色に応じて2つの絵を切り替えるアイコン.
 *
 * The first icon of [setIcons] is drawn on a background as dark (or as light) as the theme's, the
 * second on a background of the other kind, e.g. a selected row. The background comes from
 * [onColor], read at every paint; without it the first icon is drawn.
 */
class CFlatLaFAutoSwitchIcon private constructor(private val switchIcon: SwitchIcon) : CIcon(switchIcon) {

    constructor() : this(SwitchIcon())

    fun setIcons(normal: CIcon, alternate: CIcon) {
        switchIcon.normal = normal.jIcon
        switchIcon.alternate = alternate.jIcon
    }

    /** 背景色を返す関数 */
    var onColor: (() -> CColor)?
        get() = switchIcon.onColor
        set(v) {
            switchIcon.onColor = v
        }

    @JvmName("setOnColorFunc")
    fun setOnColor(f: () -> CColor) {
        onColor = f
    }

    private class SwitchIcon : Icon {
        var normal: Icon? = null
        var alternate: Icon? = null
        var onColor: (() -> CColor)? = null

        private fun current(): Icon? {
            // Without a background function the normal icon is drawn and the theme is not checked.
            val background = onColor?.invoke()?.jColor ?: return normal
            val themeDark = FlatLaf.isLafDark()
            val backgroundDark = FlatLaFCommon.Theme.isDarkColor(background)
            // Matching darkness draws normal; a mismatch draws alternate, or normal when no
            // alternate is set.
            return if (backgroundDark == themeDark) normal else alternate ?: normal
        }

        override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {
            current()?.paintIcon(c, g, x, y)
        }

        /**
         * The size comes from normal even while alternate is painted, so both should share one
         * size.
         */
        override fun getIconWidth(): Int = (normal ?: alternate)?.iconWidth ?: 0

        override fun getIconHeight(): Int = (normal ?: alternate)?.iconHeight ?: 0
    }
}
