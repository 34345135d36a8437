/*
 * Lays out a container's visible children left to right in one row, separated by spacing and
 * placed inside the border insets. Each child keeps its preferred width unless shouldExpand
 * selects it. The selected children split the leftover width equally. The FillPolicy map edited by
 * setPolicy and removePolicy drives that choice. Heights fill the inner height when fillHeight is
 * true. The preferred and minimum queries sum the visible widths, take the largest height, and add
 * spacing and insets.
 */
package com.telvifen.ui.container.layout

import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.util.HashMap

/**
 * 水平方向の可変配置[LayoutManager2]を定義します。
 */
class HorizontalFillLayout(
    /** 基本のSpaceSize */
    spacing: Int = 0,
    /** 伸長差の吸収を行う */
    private val fillHeight: Boolean = true,
) : SpacedLayout(spacing) {

    /** コンポーネント毎の設定情報を記憶する */
    private val fillPolicies = HashMap<Component, FillPolicy>()

    /**
     * Preferredサイズのサイズ拡張規定を変更する
     * @param component 対象コンポーネント
     * @param policy 適用するポリシー
     */
    fun setPolicy(component: Component, policy: FillPolicy) {
        // The map keeps the component as a key until removePolicy, and a second call replaces the
        // earlier policy.
        fillPolicies[component] = policy
    }

    /**
     * [setPolicy]で操作したpolicyを削除し、
     * サイズ変更時の挙動は既定に戻ります。
     * @param component 対象コンポーネント
     */
    fun removePolicy(component: Component) {
        fillPolicies.remove(component)
    }

    /**
     * Works in two passes: the first counts visible children, caches their preferred sizes and
     * sums the widths that will not grow, and the second assigns bounds.
     */
    override fun layoutContainer(target: Container) {
        if (isDebug) println("layoutContainer : ${target.bounds}")

        // 常に拡張する可視コンポーネントの数
        val hasAnyAlways: Int =
            target.components.count { c -> c.isVisible && fillPolicies[c] == FillPolicy.ALWAYS }

        var visibleCount = 0
        var nonExpandableWidth = 0
        var expandableCount = 0

        // Indexed like target.components; entries for hidden children stay null and are never
        // read, because the second pass checks visibility the same way.
        val preferredSizes = arrayOfNulls<Dimension>(target.components.size)
        target.components.forEachIndexed { index, component ->
            if (component.isVisible) {
                visibleCount++
                //minimumではなくstreachの基準となるpreferredSizeを取得
                val size = preferredSizeOf(component)
                preferredSizes[index] = size

                // shouldExpand gets the same arguments again in the second pass, so both passes
                // classify each child identically.
                if (shouldExpand(component, hasAnyAlways, size)) {
                    expandableCount++
                } else {
                    nonExpandableWidth += size.width
                }
            }
        }

        /**
         * coop with border
         */
        val insets = borderInsetsOf(target)
        val totalSpacing = (visibleCount - 1) * spacing
        val available = Dimension(
            target.width - horizontalInsets(insets),
            target.height - verticalInsets(insets)
        )

        var currentX = insets.left
        target.components.forEachIndexed { index, component ->
            if (component.isVisible) {
                val size = preferredSizes[index]!!
                val width = if (shouldExpand(component, hasAnyAlways, size)) {
                    // Example: inner width 300, spacing 5, three visible children, one fixed at
                    // 100 and two expandable: totalSpacing 10, fillWidth 190, each gets 95.
                    // Integer division drops the remainder, so with 191 each still gets 95 and 1px
                    // stays empty on the right.
                    val fillWidth = available.width - nonExpandableWidth - totalSpacing
                    fillWidth / expandableCount
                } else {
                    size.width
                }

                // With fillHeight off, the preferred height is used, and a negative preferred
                // height falls back to the inner height.
                val fillHeight =
                    if (fillHeight) available.height else if (size.height >= 0) size.height else available.height
                component.setBounds(currentX, insets.top, width, fillHeight)
                currentX += width + spacing
            }
        }
    }

    /**
     * #layoutContainer の開始時にfillPoliciesから抽出した設定の補完を行う
     * @param component 対象のコンポーネント
     * @param hasAnyAlways 常に拡張する可視コンポーネントの数
     * @param preferredSize 推奨サイズ
     */
    fun shouldExpand(
        component: Component,
        hasAnyAlways: Int,
        preferredSize: Dimension // 初期のコンポーネントサイズ
    ): Boolean {

        // fillPoliciesはコンポーネントに対しpolicyを半永続的に保持しているので
        // ここでnullを引いた場合、フォールバックする
        val policy = fillPolicies[component]
        // An explicit policy wins: ALWAYS grows, SOMETIMES grows only when hasAnyAlways is 0,
        // NEVER does not. Without a policy, only a negative preferred width grows.
        return when {
            policy != null -> {
                policy == FillPolicy.ALWAYS || hasAnyAlways == 0 && policy == FillPolicy.SOMETIMES
            }//先に設定がnullでない場合に反応する
            // 設定が無い場合はpreferredSizeの幅が負のときのみ拡張

            else ->
                preferredSize.width < 0
        }
    }

    /**
     * Example: visible preferred widths 40 and 60, spacing 5, border left and right 2 each: 40 +
     * 60 + 5 + 4 = 109 wide.
     */
    override fun preferredLayoutSize(target: Container): Dimension {
        if (isDebug) println("preferredLayoutSize : ${target.bounds}")
        var totalWidth = 0
        var maxHeight = 0
        var visibleCount = 0

        target.components.forEach { c ->
            if (c.isVisible) {
                visibleCount++
                // コンテナより内部コンポーネントのpreferredを基準に
                val size = preferredSizeOf(c)
                totalWidth += size.width
                if (maxHeight < size.height) maxHeight = size.height
            }
        }

        // spacing
        val spacing = spacing * (visibleCount - 1)
        // 外枠サイズの取得
        val insets = borderInsetsOf(target)
        // 出力
        return Dimension(
            totalWidth + horizontalInsets(insets) + spacing,
            maxHeight + verticalInsets(insets)
        )
    }

    /**
     * Same sum as preferredLayoutSize, but built from minimumSizeOf, which falls back to the
     * preferred size.
     */
    override fun minimumLayoutSize(target: Container): Dimension {
        if (isDebug) println("minimumLayoutSize : ${target.bounds}")
        var totalWidth = 0
        var maxHeight = 0
        var visibleCount = 0

        target.components.forEach { c ->
            if (c.isVisible) {
                visibleCount++
                // 内部コンポーネントのminimumサイズを取得
                val size = minimumSizeOf(c)
                // 再計算
                totalWidth += size.width
                if (maxHeight < size.height) maxHeight = size.height
            }
        }
        val insets = borderInsetsOf(target)
        val spacing = spacing * (visibleCount - 1)
        return Dimension(
            totalWidth + horizontalInsets(insets) + spacing,
            maxHeight + verticalInsets(insets)
        )
    }

    /**
     * 常にnullを返す
     */
    override fun maximumLayoutSize(target: Container): Dimension? {
        return null
    }

    /**
     * Overriding both alignments with 0 keeps these queries from reaching the logging defaults in
     * BoxLayoutBase.
     */
    override fun getLayoutAlignmentY(target: Container?): Float {
        return 0f
    }

    override fun getLayoutAlignmentX(target: Container?): Float {
        return 0f
    }

    companion object
}
