package com.telvifen.ui.container

import com.telvifen.ui.CWidget
import com.telvifen.ui.WidgetLookup
import com.telvifen.ui.alignment.Orientation
import com.telvifen.ui.swingImpl.DividerSplitPane
import javax.swing.JSplitPane
import javax.swing.UIManager

/**
 * 2つの子要素を仕切りで分けるPane. The first child added goes left (or top), the second right
 * (or bottom).
 *
 * @param orientation HORIZONTAL: side by side, VERTICAL: one above the other
 */
open class CSplitPane(orientation: Orientation = Orientation.HORIZONTAL) : CContainer() {

    /**
     * This initializer runs before the init block below, which reads jSplitPane.
     */
    val jSplitPane: JSplitPane = DividerSplitPane().also {
        it.orientation = if (orientation == Orientation.VERTICAL) JSplitPane.VERTICAL_SPLIT else JSplitPane.HORIZONTAL_SPLIT
        // Both sides start empty, whatever the split pane's constructor put there.
        it.leftComponent = null
        it.rightComponent = null
        it.dividerSize = dividerWidth
    }

    init {
        jComponent = jSplitPane
    }

    /** 左 (上) の子要素 */
    var first: CWidget?
        get() = jSplitPane.leftComponent?.let { WidgetLookup.findWidget(it) }
        set(v) {
            jSplitPane.leftComponent = v?.jComponent
        }

    /** 右 (下) の子要素 */
    var second: CWidget?
        get() = jSplitPane.rightComponent?.let { WidgetLookup.findWidget(it) }
        set(v) {
            jSplitPane.rightComponent = v?.jComponent
        }

    /** 子要素 (first, second) */
    val items: List<CWidget>
        get() = listOfNotNull(first, second)

    override var children: List<CWidget>
        get() = items
        set(v) {
            first = v.getOrNull(0)
            second = v.getOrNull(1)
        }

    /** Adding fills the first free side, or replaces the second. */
    override fun add(child: CWidget, _index: Int) {
        // Index 0 always sets first. A negative index sets first only while it is empty. Any other
        // index, or a negative one once first is set, replaces second.
        if (_index == 0 || (_index < 0 && first == null)) first = child else second = child
    }

    override fun remove(child: CWidget) {
        if (first === child) first = null
        if (second === child) second = null
    }

    override fun removeAll() {
        first = null
        second = null
    }

    /**
     * Gives 0 for first, 1 for second, or -1. When first is empty, second is at 0.
     */
    override fun getIndexOf(child: CWidget): Int = items.indexOf(child)

    companion object {
        /** 仕切りの幅 (the look and feel's, 5 without one) */
        @JvmStatic
        val dividerWidth: Int
            get() = UIManager.getInt("SplitPane.dividerSize").takeIf { it > 0 } ?: 5
    }
}
