/*
 * Lays out a container's visible children in one column, top to bottom, with a fixed gap between
 * them. Each child gets either its preferred height or an equal share of the leftover height.
 * Callers set and clear a FillPolicy per component in a map, and any visible ALWAYS entry stops
 * SOMETIMES children from growing. layoutContainer first sums the fixed heights and counts the
 * growing children, then places them. Preferred and minimum sizes share one summing helper.
 */
package com.telvifen.ui.container.layout

import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.util.HashMap

/**
 * 垂直方向の可変配置[java.awt.LayoutManager2]を定義します。
 * The vertical counterpart of [HorizontalFillLayout]: children are stacked top to bottom, and the
 * extra height goes to the children whose [FillPolicy] allows it (or, without a policy, whose
 * preferred height is negative).
 */
class VerticalLayout(
    /** 基本のSpaceSize */
    spacing: Int = 0,
    /** 幅をコンテナに合わせる */
    private val fillWidth: Boolean = true,
) : SpacedLayout(spacing) {

    /** コンポーネント毎の設定情報を記憶する */
    private val fillPolicies = HashMap<Component, FillPolicy>()

    /**
     * Preferredサイズのサイズ拡張規定を変更する
     */
    fun setPolicy(component: Component, policy: FillPolicy) {
        fillPolicies[component] = policy
    }

    /**
     * [setPolicy]で操作したpolicyを削除する
     */
    fun removePolicy(component: Component) {
        fillPolicies.remove(component)
    }

    /**
     * A child with a policy grows when it is ALWAYS, or when it is SOMETIMES and no visible child
     * is ALWAYS. A child without a policy grows only if its preferred height is negative, the fill
     * marker that CSpacer reports. Any other policy keeps the preferred height.
     */
    private fun shouldExpand(component: Component, hasAnyAlways: Int, preferredSize: Dimension): Boolean {
        val policy = fillPolicies[component]
        return if (policy != null) {
            policy == FillPolicy.ALWAYS || hasAnyAlways == 0 && policy == FillPolicy.SOMETIMES
        } else {
            preferredSize.height < 0
        }
    }

    override fun layoutContainer(target: Container) {
        // Counted before anything is sized, since whether a SOMETIMES child grows depends on it;
        // hidden children do not count.
        val hasAnyAlways = target.components.count { c -> c.isVisible && fillPolicies[c] == FillPolicy.ALWAYS }

        var visibleCount = 0
        var nonExpandableHeight = 0
        var expandableCount = 0
        val preferredSizes = arrayOfNulls<Dimension>(target.components.size)
        target.components.forEachIndexed { index, component ->
            if (component.isVisible) {
                visibleCount++
                val size = preferredSizeOf(component)
                preferredSizes[index] = size
                if (shouldExpand(component, hasAnyAlways, size)) {
                    expandableCount++
                } else {
                    nonExpandableHeight += size.height
                }
            }
        }

        val insets = borderInsetsOf(target)
        // One gap between each pair of visible children; with none visible this is negative, but
        // then the placing loop sets no bounds.
        val totalSpacing = (visibleCount - 1) * spacing
        val available = Dimension(
            target.width - horizontalInsets(insets),
            target.height - verticalInsets(insets)
        )

        var currentY = insets.top
        target.components.forEachIndexed { index, component ->
            if (component.isVisible) {
                val size = preferredSizes[index]!!
                // Example: available height 300, fixed heights summing to 100, spacing 5 with
                // three visible children (10 in all), two growing children: each gets
                // (300-100-10)/2 = 95. The first pass's preferred sizes are reused, so the choice
                // matches expandableCount.
                val height = if (shouldExpand(component, hasAnyAlways, size)) {
                    // The remainder of the integer division is left empty at the bottom.
                    maxOf(0, (available.height - nonExpandableHeight - totalSpacing) / expandableCount)
                } else {
                    size.height
                }
                // With fillWidth off, a child keeps its preferred width up to the available width,
                // and a negative (fill) width takes the full width.
                val width =
                    if (fillWidth) available.width else if (size.width >= 0) minOf(size.width, available.width) else available.width
                component.setBounds(insets.left, currentY, width, height)
                currentY += height + spacing
            }
        }
    }

    override fun preferredLayoutSize(target: Container): Dimension = layoutSize(target) { preferredSizeOf(it) }

    override fun minimumLayoutSize(target: Container): Dimension = layoutSize(target) { minimumSizeOf(it) }

    private inline fun layoutSize(target: Container, sizeOf: (Component) -> Dimension): Dimension {
        var totalHeight = 0
        var maxWidth = 0
        var visibleCount = 0
        target.components.forEach { c ->
            if (c.isVisible) {
                visibleCount++
                val size = sizeOf(c)
                // A negative (fill) height takes no room in the size of the container.
                totalHeight += maxOf(0, size.height)
                if (maxWidth < size.width) maxWidth = size.width
            }
        }
        val insets = borderInsetsOf(target)
        return Dimension(
            maxWidth + horizontalInsets(insets),
            totalHeight + verticalInsets(insets) + spacing * maxOf(0, visibleCount - 1)
        )
    }

    override fun maximumLayoutSize(target: Container): Dimension? = null

    override fun getLayoutAlignmentY(target: Container?): Float = 0f

    override fun getLayoutAlignmentX(target: Container?): Float = 0f
}
