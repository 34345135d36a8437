package jp.lanlanex.graphics

import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon
import javax.swing.UIManager

/**
 * The tree icons of the current look and feel.
 */
object CommonIcons {
    val instance get() = this

    /**
     * Falls back to a blank 16x16 icon when the look and feel has no such key, so callers never
     * get null.
     */
    fun leafIcon(): Icon = UIManager.getIcon("Tree.leafIcon") ?: EMPTY

    fun collapsedIcon(): Icon = UIManager.getIcon("Tree.closedIcon") ?: EMPTY

    fun expandedIcon(): Icon = UIManager.getIcon("Tree.openIcon") ?: EMPTY

    /** The leaf icon as the look and feel shows it disabled */
    fun disabledIcon(): Icon = UIManager.getLookAndFeel()?.getDisabledIcon(null, leafIcon()) ?: EMPTY

    private val EMPTY = object : Icon {
        override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {}
        override fun getIconWidth() = 16
        override fun getIconHeight() = 16
    }
}
