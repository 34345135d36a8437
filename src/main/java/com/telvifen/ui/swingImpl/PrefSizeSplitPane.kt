/*
 * A JSplitPane whose preferred size is passed through IUserPreferredSize's adjustPreferredSize;
 * both constructors forward their arguments unchanged to JSplitPane.
 */
package com.telvifen.ui.swingImpl

import com.telvifen.ui.IUserPreferredSize
import java.awt.Dimension
import javax.swing.JSplitPane

class PrefSizeSplitPane : JSplitPane, IUserPreferredSize {
    override var userPrefW = -1
    override var userPrefH = -1

    constructor() : super()
    constructor(orientation: Int, continuousLayout: Boolean) : super(orientation, continuousLayout)

    override fun getPreferredSize(): Dimension? = adjustPreferredSize(super.getPreferredSize())
}
