/*
 * Lays out a dialog's button row. cellSize takes the widest and tallest preferred size among the
 * visible buttons, and both layoutContainer and preferredLayoutSize give every button that one
 * cell, so the row is right-aligned with equal widths. Hidden components take no space and keep
 * their old bounds.
 */
package jp.lanlanex.ui.layout

import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.LayoutManager

/**
 * ダイアログのボタン列のレイアウト: buttons side by side at the right, all as wide as the widest
 * one, with [gap] between them.
 */
class ButtonLayout @JvmOverloads constructor(private val gap: Int = 6) : LayoutManager {

    private fun cellSize(parent: Container): Dimension {
        var w = 0
        var h = 0
        for (c in parent.components) {
            if (!c.isVisible) continue
            val d = c.preferredSize
            w = maxOf(w, d.width)
            h = maxOf(h, d.height)
        }
        return Dimension(w, h)
    }

    override fun layoutContainer(parent: Container) {
        val cell = cellSize(parent)
        val insets = parent.insets
        val visible = parent.components.filter { it.isVisible }
        // Start x so the row ends at the right inset: parent width 300, right inset 8, two 80-wide
        // cells and a gap of 6 give 300 - 8 - 166 = 126.
        var x = parent.width - insets.right - (cell.width * visible.size + gap * maxOf(0, visible.size - 1))
        for (c in visible) {
            c.setBounds(x, insets.top, cell.width, cell.height)
            x += cell.width + gap
        }
    }

    override fun preferredLayoutSize(parent: Container): Dimension {
        val cell = cellSize(parent)
        val n = parent.components.count { it.isVisible }
        val insets = parent.insets
        return Dimension(
            cell.width * n + gap * maxOf(0, n - 1) + insets.left + insets.right,
            cell.height + insets.top + insets.bottom
        )
    }

    /**
     * The minimum is the preferred size, so the buttons are not asked to shrink.
     */
    override fun minimumLayoutSize(parent: Container): Dimension = preferredLayoutSize(parent)

    override fun addLayoutComponent(name: String?, comp: Component?) {}

    override fun removeLayoutComponent(comp: Component?) {}
}
