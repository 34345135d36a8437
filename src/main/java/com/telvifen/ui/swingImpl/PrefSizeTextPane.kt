/*
 * A JTextPane whose preferred size is passed through IUserPreferredSize's adjustPreferredSize
 * before being returned.
 */
package com.telvifen.ui.swingImpl

import com.telvifen.ui.IUserPreferredSize
import java.awt.Dimension
import javax.swing.JTextPane

class PrefSizeTextPane : JTextPane(), IUserPreferredSize {
    override var userPrefW = -1
    override var userPrefH = -1

    override fun getPreferredSize(): Dimension? = adjustPreferredSize(super.getPreferredSize())
}
