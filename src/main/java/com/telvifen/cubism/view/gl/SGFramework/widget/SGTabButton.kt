package com.telvifen.cubism.view.gl.SGFramework.widget

import com.telvifen.cubism.view.gl.SGFramework.SGViewWindowManager
import com.telvifen.ui.FlatLaF.FlatLaFCommon
import java.awt.BorderLayout
import java.awt.Cursor
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingUtilities

/**
 * タブボタン: the tab of a view area in the strip of its tab box, with a close mark when
 * [closable]. A click selects the tab ([onSelect]), the close mark or the middle button closes it
 * ([onClose]), the right button asks for the tab box's menu ([onPopup], at a point of the tab).
 *
 * @param text the title
 * @param viewMgr the window manager of the tab box
 * @param type the kind of button ([com.telvifen.cubism.view.gl.SGFramework.button.SGButtonTypes.TabButtonType])
 */
class SGTabButton(text: String, val viewMgr: SGViewWindowManager, val closable: Boolean, val type: Int) {

    private val label = JLabel(text)

    /**
     * The close mark is hidden, not left out, when the tab is not closable.
     */
    private val closeMark = JLabel("\u00D7").apply {
        border = BorderFactory.createEmptyBorder(0, 6, 0, 0)
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        isVisible = closable
    }

    /** The Swing component of the tab. */
    val component: JComponent = JPanel(BorderLayout()).apply {
        border = BorderFactory.createEmptyBorder(3, 10, 3, 8)
        add(label, BorderLayout.CENTER)
        add(closeMark, BorderLayout.EAST)
    }

    var onSelect: (() -> Unit)? = null
    var onClose: (() -> Unit)? = null
    var onPopup: ((JComponent, Int, Int) -> Unit)? = null

    var text: String
        get() = label.text
        set(v) {
            label.text = v
        }

    /** The selected tab is drawn in the selection colours. */
    var isSelected: Boolean = false
        set(v) {
            field = v
            val theme = FlatLaFCommon.theme
            component.isOpaque = v
            component.background = if (v) theme.selectionBackground() else theme.panelBackground()
            label.foreground = if (v) theme.selectionForegroundColor() else theme.labelForeground()
            // The close mark always takes the label's colour.
            closeMark.foreground = label.foreground
        }

    init {
        // Assigning here runs the setter, so the unselected colours apply from the start; the
        // property's initial value does not run it.
        isSelected = false
        val mouse = object : MouseAdapter() {
            override fun mouseReleased(e: MouseEvent) {
                // The order decides: middle button, then right button or popup trigger, then the
                // close mark, else select. A right-click on the close mark opens the menu and does
                // not close the tab.
                when {
                    SwingUtilities.isMiddleMouseButton(e) -> onClose?.invoke()
                    e.isPopupTrigger || SwingUtilities.isRightMouseButton(e) -> {
                        // The event may come from the label or the close mark, so the point is
                        // converted to the tab's own coordinates.
                        val p = SwingUtilities.convertPoint(e.component, e.point, component)
                        onPopup?.invoke(component, p.x, p.y)
                    }
                    e.component === closeMark -> onClose?.invoke()
                    else -> onSelect?.invoke()
                }
            }
        }
        component.addMouseListener(mouse)
        label.addMouseListener(mouse)
        // The close mark has its own listener, so that e.component can identify it.
        closeMark.addMouseListener(mouse)
    }
}
