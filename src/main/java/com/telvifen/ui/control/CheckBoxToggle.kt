/*
 * Adapts a Swing check box to Toggleable, reading and writing selection on the box directly and
 * forwarding its mouse events to a ControlHost. Only the handler from the latest add is kept, so a
 * remove undoes that one.
 */
package com.telvifen.ui.control

import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JCheckBox

class CheckBoxToggle(val checkBox: JCheckBox) : Toggleable {
    override var toggleListener: ((Boolean) -> Unit)? = null
    private var mouseHandler: MouseAdapter? = null

    override fun setSelected(value: Boolean) {
        checkBox.setSelected(value)
    }

    override fun isSelected(): Boolean {
        return checkBox.isSelected()
    }

    override fun addMouseHandler(host: ControlHost) {
        mouseHandler = object : MouseAdapter() {
            override fun mousePressed(e: MouseEvent?) {
                // Reports the inverse of the state read at press time.
                val value = !checkBox.isSelected()
                host.onMousePressed(this@CheckBoxToggle, e, value)
            }

            override fun mouseReleased(e: MouseEvent?) {
                host.onMouseReleased(this@CheckBoxToggle, e)
            }

            override fun mouseEntered(e: MouseEvent?) {
                host.onMouseEntered(this@CheckBoxToggle, e)
            }
        }
        checkBox.addMouseListener(mouseHandler)
    }

    override fun removeMouseHandler(host: ControlHost) {
        // Detaches whichever handler the last add created; host is not consulted.
        checkBox.removeMouseListener(mouseHandler)
        mouseHandler = null
    }
}
