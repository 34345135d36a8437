/*
 * An open JTextField whose preferred size is passed through IUserPreferredSize's
 * adjustPreferredSize, so subclasses inherit that sizing.
 */
package com.telvifen.ui.swingImpl

import com.telvifen.ui.IUserPreferredSize
import java.awt.Dimension
import javax.swing.JTextField

open class PrefSizeTextField : JTextField(), IUserPreferredSize {
    override var userPrefW = -1
    override var userPrefH = -1

    override fun getPreferredSize(): Dimension? = adjustPreferredSize(super.getPreferredSize())
}
