/*
 * Shows one child widget in a scrolling viewport. The constructor installs a ScrollPane as the
 * component and styles both scroll bars through initScrollPane. The content property, children and
 * add all read or replace the viewport's view, so the pane never holds more than one child. Scroll
 * bars are exposed as ScrollBarWidget wrappers that forward adjustment events to a callback.
 */
package com.telvifen.ui.container

import com.telvifen.ui.CWidget
import com.telvifen.ui.WidgetLookup
import com.telvifen.ui.event.AdjustmentEventWrapper
import com.telvifen.ui.swingImpl.ScrollBarStyler
import com.telvifen.ui.swingImpl.ScrollPane
import java.awt.Component
import java.awt.Dimension
import javax.swing.JScrollBar
import javax.swing.JScrollPane

/**
 * スクロールできる領域. The one child is shown in the viewport of the internal [ScrollPane].
 */
open class CScrollPane() : CContainer() {

    /**
     * jComponent must be set before initScrollPane runs, because jScrollPane casts jComponent.
     */
    init {
        jComponent = ScrollPane()
        initScrollPane(jScrollPane)
    }

    constructor(content: CWidget) : this() {
        setViewportView(content)
    }

    val jScrollPane: JScrollPane
        get() = jComponent as JScrollPane

    /** 表示窓 */
    val viewport: CViewport
        get() = CViewport(jScrollPane.viewport)

    /** 表示する子要素 */
    var content: CWidget?
        get() = jScrollPane.viewport.view?.let { WidgetLookup.findWidget(it) }
        set(v) {
            // Setting null empties the viewport.
            jScrollPane.setViewportView(v?.jComponent)
        }

    fun setViewportView(view: CWidget) {
        content = view
    }

    /**
     * Puts a Swing component in the viewport without a widget.
     */
    fun setViewportView(view: Component) {
        jScrollPane.setViewportView(view)
    }

    override var children: List<CWidget>
        get() = listOfNotNull(content)
        set(v) {
            content = v.firstOrNull()
        }

    /** The pane holds one child, so adding replaces it. */
    override fun add(child: CWidget, _index: Int) {
        content = child
    }

    override fun remove(child: CWidget) {
        if (content === child) content = null
    }

    override fun removeAll() {
        content = null
    }

    /**
     * Identity check: 0 for the current content, -1 for anything else.
     */
    override fun getIndexOf(child: CWidget): Int = if (content === child) 0 else -1

    /** 縦スクロールバーの幅 */
    var scrollBarWidth: Int
        get() = jScrollPane.verticalScrollBar.preferredSize.width
        set(v) {
            // Only the width changes: with v = 12 and a preferred height of 100, the bar gets
            // Dimension(12, 100).
            val bar = jScrollPane.verticalScrollBar
            bar.preferredSize = Dimension(v, bar.preferredSize.height)
            jScrollPane.revalidate()
        }

    /** 縦スクロールバー (null while the pane has none) */
    val verticalScrollBarWidget: ScrollBarWidget?
        get() = jScrollPane.verticalScrollBar?.let { scrollBarWidget(it) }

    /** 横スクロールバー (null while the pane has none) */
    val horizontalScrollBarWidget: ScrollBarWidget?
        get() = jScrollPane.horizontalScrollBar?.let { scrollBarWidget(it) }

    /**
     * A ScrollBarWidget already registered for the bar is reused; otherwise a new wrapper is made,
     * which adds its own listener to the bar.
     */
    private fun scrollBarWidget(bar: JScrollBar): ScrollBarWidget =
        (WidgetLookup.findWidget(bar) as? ScrollBarWidget) ?: ScrollBarWidget(bar)

    /**
     * スクロールバー. [onAdjustmentEvent] is called for every change of its value.
     */
    class ScrollBarWidget(val jScrollBar: JScrollBar) : CWidget() {
        var onAdjustmentEvent: ((AdjustmentEventWrapper) -> Unit)? = null

        init {
            jComponent = jScrollBar
            // The listener reads onAdjustmentEvent on every event, so a callback set after
            // construction still receives events, and events are dropped while it is null.
            jScrollBar.addAdjustmentListener { e -> onAdjustmentEvent?.invoke(AdjustmentEventWrapper(e)) }
        }
    }

    companion object {
        /**
         * スクロールペインの共通設定 (the scroll bar size and increments of the application).
         */
        @JvmStatic
        fun initScrollPane(scrollPane: JScrollPane) {
            ScrollBarStyler.styleScrollBar(scrollPane.verticalScrollBar)
            ScrollBarStyler.styleScrollBar(scrollPane.horizontalScrollBar)
        }
    }
}
