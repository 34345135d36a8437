package com.telvifen.ui.container

import com.telvifen.ui.CWidget
import com.telvifen.ui.IUserPreferredSize
import java.awt.Dimension
import javax.swing.JPanel

/**
 * 余白. A size of -1 (the default) makes the spacer take the spare room of a [CHBox] or [CVBox].
 *
 * @param width 幅
 * @param height 高さ (the width when not given)
 */
class CSpacer(width: Int = -1, height: Int = width) : CWidget() {

    init {
        jComponent = Filler(width, height)
    }

    /**
     * Reports its size as set, also a negative one, which the box layouts read as "fill".
     */
    private class Filler(override var userPrefW: Int, override var userPrefH: Int) : JPanel(null), IUserPreferredSize {
        init {
            // Transparent, so the spacer never paints over the background behind it.
            isOpaque = false
        }

        /**
         * CSpacer() reports -1x-1 here, which the box layouts read as "fill".
         */
        override fun getPreferredSize(): Dimension = Dimension(userPrefW, userPrefH)

        /**
         * The minimum is never negative: a fill spacer of -1 reports a minimum of 0x0.
         */
        override fun getMinimumSize(): Dimension = Dimension(maxOf(userPrefW, 0), maxOf(userPrefH, 0))
    }
}
