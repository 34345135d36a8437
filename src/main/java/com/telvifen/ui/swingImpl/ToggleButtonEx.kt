/*
 * Toggle button that, after its normal painting, looks up the widget owning it and, if that widget
 * is IPaintable with a paint function, calls it with a CPainter over the same Graphics, so custom
 * drawing lands on top. Its preferred size passes through internal_getDimension.
 */
package com.telvifen.ui.swingImpl

import com.telvifen.ui.CPainter
import com.telvifen.ui.IPaintable
import com.telvifen.ui.IUserPreferredSize
import com.telvifen.ui.WidgetLookup
import java.awt.Dimension
import java.awt.Graphics
import javax.swing.JToggleButton

class ToggleButtonEx : JToggleButton(), IUserPreferredSize {
    override var userPrefW: Int = -1
    override var userPrefH: Int = -1

    override fun getPreferredSize(): Dimension? {
        return internal_getDimension(super.getPreferredSize())
    }

    override fun paint(g: Graphics) {
        super.paint(g)
        val widget = WidgetLookup.findWidget(this)
        if (widget != null) {
            val pFunc = (widget as? IPaintable)?.internal_paintFunc
            pFunc?.invoke(CPainter(g, widget))
        }
    }

}
