package jp.lanlanex.ui.layout

import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.LayoutManager

/**
 * 積み重ねレイアウト: components one below the other at their preferred height and the full width.
 */
class StackLayout : LayoutManager {

    override fun layoutContainer(parent: Container) {
        val insets = parent.insets
        val width = parent.width - insets.left - insets.right
        var y = insets.top
        for (c in parent.components) {
            if (!c.isVisible) continue
            // Rows use the preferred height even when the container is lower. Lower rows then
            // reach past the bottom.
            val h = c.preferredSize.height
            c.setBounds(insets.left, y, width, h)
            y += h
        }
    }

    override fun preferredLayoutSize(parent: Container): Dimension = size(parent) { it.preferredSize }

    override fun minimumLayoutSize(parent: Container): Dimension = size(parent) { it.minimumSize }

    /**
     * Takes the widest and the sum of the heights of visible components, with no gaps between
     * them.
     */
    private inline fun size(parent: Container, of: (Component) -> Dimension): Dimension {
        var width = 0
        var height = 0
        for (c in parent.components) {
            if (!c.isVisible) continue
            val d = of(c)
            width = maxOf(width, d.width)
            height += d.height
        }
        val insets = parent.insets
        return Dimension(width + insets.left + insets.right, height + insets.top + insets.bottom)
    }

    /**
     * Nothing is kept per component, since each call reads the parent's components.
     */
    override fun addLayoutComponent(name: String?, comp: Component?) {}

    override fun removeLayoutComponent(comp: Component?) {}
}
