/*
 * Adds a mutable gap size and inset arithmetic on top of BoxLayoutBase, and a change to spacing
 * applies from the next layout pass.
 */
package com.telvifen.ui.container.layout

import java.awt.Container
import java.awt.Insets
import javax.swing.JComponent

abstract class SpacedLayout(
    /**
     * コンポーネント間の隙間サイズ
     */
    var spacing: Int,
) : BoxLayoutBase() {

    /**
     * 水平挿入長の計算
     * @param insets 外枠サイズ
     * @return 水平外枠の挿入長
     */
    protected fun horizontalInsets(insets: Insets): Int {
        return insets.left + insets.right
    }

    /**
     * 垂直挿入長の計算
     * @param insets 外枠サイズ
     * @return 垂直外枠の挿入長
     */
    protected fun verticalInsets(insets: Insets): Int {
        return insets.top + insets.bottom
    }

    /**
     * 境界のInsetsを返す。取得できない場合は空のInsets
     */
    protected fun borderInsetsOf(parent: Container): Insets {
        // Only a JComponent with a border yields insets; any other container, or a border-less
        // one, is measured with zero insets.
        return (parent as? JComponent)?.border?.getBorderInsets(parent)
            ?: EMPTY_INSETS
    }

    companion object {
        /**
         * 境界が無い場合に返す空のInsets
         */
        private val EMPTY_INSETS = Insets(0, 0, 0, 0)
    }
}
