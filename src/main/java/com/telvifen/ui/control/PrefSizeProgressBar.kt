/*
 * Progress bar whose preferred size, before layout sees it, passes through IUserPreferredSize's
 * default logic with userPrefW and userPrefH, both starting at -1.
 */
package com.telvifen.ui.control

import com.telvifen.ui.IUserPreferredSize
import java.awt.Dimension
import javax.swing.JProgressBar

class PrefSizeProgressBar(orient: Int) : JProgressBar(orient), IUserPreferredSize {
    override var userPrefW: Int = -1
    override var userPrefH: Int = -1

    override fun getPreferredSize(): Dimension? {
        return applyPreferredSize(super.getPreferredSize())
    }

    fun applyPreferredSize(dimension: Dimension?): Dimension {
        return IUserPreferredSize.Companion.defaultApplyPreferredSize(this, dimension)
    }
}
