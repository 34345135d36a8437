/*
 * A JTextArea whose preferred size is passed through IUserPreferredSize's adjustPreferredSize
 * before being returned.
 */
package com.telvifen.ui.swingImpl

import com.telvifen.ui.IUserPreferredSize
import java.awt.Dimension
import javax.swing.JTextArea

class PrefSizeTextArea : JTextArea(), IUserPreferredSize {
    override var userPrefW = -1
    override var userPrefH = -1

    override fun getPreferredSize(): Dimension? = adjustPreferredSize(super.getPreferredSize())
}
