/*
 * JTree whose preferred size is the standard one passed through internal_getDimension together
 * with the userPrefW and userPrefH values.
 */
package com.telvifen.ui.swingImpl

import com.telvifen.ui.IUserPreferredSize
import java.awt.Dimension
import javax.swing.JTree
import javax.swing.tree.TreeModel

class TreeEx: JTree, IUserPreferredSize {
    constructor(arg0: TreeModel?): super(arg0)
    constructor(): super()


    override var userPrefW: Int = -1
    override var userPrefH: Int = -1


    override fun getPreferredSize(): Dimension? {
        return internal_getDimension(super.getPreferredSize())
    }
}
