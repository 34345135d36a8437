package jp.lanlanex.ui.layout

import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.LayoutManager

/**
 * 縦一列のリストのレイアウト: components one below the other, each as wide as the container less
 * the horizontal gap on both sides.
 *
 * @param hgap 左右の余白
 * @param vgap 上下の間隔
 * @param rowHeight 各行の高さ (0: the component's preferred height)
 */
class ListLayout @JvmOverloads constructor(
    private var hgap: Int = 0,
    private var vgap: Int = 4,
    private val rowHeight: Int = 0
) : LayoutManager {

    /**
     * Takes effect at the next layout; this method does not revalidate the container.
     */
    fun setHorizontalGap(gap: Int) {
        hgap = gap
    }

    fun setVerticalGap(gap: Int) {
        vgap = gap
    }

    /**
     * A positive rowHeight gives every row that height, whatever the component prefers.
     */
    private fun heightOf(c: Component): Int = if (rowHeight > 0) rowHeight else c.preferredSize.height

    override fun layoutContainer(parent: Container) {
        val insets = parent.insets
        // Each side loses hgap. For example, a 200-pixel-wide parent without insets and hgap 8
        // gives 184.
        val width = parent.width - insets.left - insets.right - hgap * 2
        var y = insets.top
        for (c in parent.components) {
            if (!c.isVisible) continue
            val h = heightOf(c)
            c.setBounds(insets.left + hgap, y, width, h)
            y += h + vgap
        }
    }

    override fun preferredLayoutSize(parent: Container): Dimension {
        val visible = parent.components.filter { it.isVisible }
        val insets = parent.insets
        val width = visible.maxOfOrNull { it.preferredSize.width } ?: 0
        // vgap goes between visible rows, not after the last one.
        val height = visible.sumOf { heightOf(it) } + vgap * maxOf(0, visible.size - 1)
        return Dimension(width + hgap * 2 + insets.left + insets.right, height + insets.top + insets.bottom)
    }

    override fun minimumLayoutSize(parent: Container): Dimension = preferredLayoutSize(parent)

    override fun addLayoutComponent(name: String?, comp: Component?) {}

    override fun removeLayoutComponent(comp: Component?) {}
}
