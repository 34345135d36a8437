/*
 * Shows a title widget above a content widget and can collapse the content. CFoldingPane maps
 * widgets to the Swing components of its JFoldingPanel and back through WidgetLookup.
 * JFoldingPanel keeps the title in the north and the content in the center of a BorderLayout.
 * Collapsing only hides the content component, so it keeps its place and comes back when expanded
 * again.
 */
package com.telvifen.ui.container

import com.telvifen.ui.CWidget
import com.telvifen.ui.WidgetLookup
import com.telvifen.ui.swingImpl.SizedPanel
import java.awt.BorderLayout
import javax.swing.JComponent

/**
 * 折り畳みPane. The title ([top]) is always shown; the content ([child]) only while expanded.
 */
open class CFoldingPane : CContainer() {

    val jFoldingPanel: JFoldingPanel = JFoldingPanel()

    init {
        jComponent = jFoldingPanel
    }

    @JvmName("jFoldingPanelValue")
    fun getJFoldingPanel(): JFoldingPanel = jFoldingPanel

    /** タイトル部 */
    var top: CWidget?
        get() = jFoldingPanel.title?.let { WidgetLookup.findWidget(it) }
        set(v) {
            jFoldingPanel.setTitle(v?.jComponent)
        }

    @JvmName("setTopWidget")
    fun setTop(v: CWidget?) {
        top = v
    }

    /** 折り畳まれる中身 */
    var child: CWidget?
        get() = jFoldingPanel.content?.let { WidgetLookup.findWidget(it) }
        set(v) {
            jFoldingPanel.setContent(v?.jComponent)
        }

    @JvmName("setChildWidget")
    fun setChild(v: CWidget?) {
        child = v
    }

    /** 開いているか */
    var isExpand: Boolean
        get() = jFoldingPanel.isExpanded
        set(v) {
            // Returning when the state is unchanged means onExpandChenged runs only on a real
            // change; setting JFoldingPanel.isExpanded directly skips the callback.
            if (jFoldingPanel.isExpanded == v) return
            jFoldingPanel.isExpanded = v
            onExpandChenged?.invoke(v)
        }

    @JvmName("isExpandValue")
    fun isExpand(): Boolean = isExpand

    @JvmName("setExpandValue")
    fun setExpand(v: Boolean) {
        isExpand = v
    }

    /** 開閉が変わったときに呼ばれる関数 (the new state is passed) */
    @set:JvmName("onExpandChengedValue")
    var onExpandChenged: ((Boolean) -> Unit)? = null

    fun setOnExpandChenged(f: (Boolean) -> Unit) {
        onExpandChenged = f
    }

    /**
     * Position 0 is the title and position 1 the content: setting [a, b] makes a the title and b
     * the content, a one-element list clears the content, and elements after the second are
     * ignored.
     */
    override var children: List<CWidget>
        get() = listOfNotNull(top, child)
        set(v) {
            top = v.getOrNull(0)
            child = v.getOrNull(1)
        }

    /** Adding sets the content. */
    override fun add(child: CWidget, _index: Int) {
        this.child = child
    }

    /**
     * Compared by identity; a widget that is neither the title nor the content leaves the pane
     * unchanged.
     */
    override fun remove(child: CWidget) {
        if (top === child) top = null
        if (this.child === child) this.child = null
    }

    override fun removeAll() {
        top = null
        child = null
    }

    /**
     * The Swing panel: the title at the top, the content below it while expanded.
     */
    class JFoldingPanel : SizedPanel(BorderLayout()) {
        /** タイトルのコンポーネント */
        val title: JComponent? get() = titleComponent
        /** 中身のコンポーネント */
        val content: JComponent? get() = contentComponent
        private var titleComponent: JComponent? = null
        private var contentComponent: JComponent? = null

        var isExpanded: Boolean = true
            set(v) {
                // Hiding rather than removing the content keeps it in the panel; revalidate makes
                // BorderLayout, which skips invisible components, recompute the size.
                field = v
                contentComponent?.isVisible = v
                revalidate()
                repaint()
            }

        fun setTitle(c: JComponent?) {
            // The old component is taken out first so that the NORTH slot holds only the new one.
            titleComponent?.let { remove(it) }
            titleComponent = c
            if (c != null) add(c, BorderLayout.NORTH)
            revalidate()
            repaint()
        }

        fun setContent(c: JComponent?) {
            contentComponent?.let { remove(it) }
            contentComponent = c
            if (c != null) {
                // Content set while collapsed starts hidden, matching isExpanded.
                c.isVisible = isExpanded
                add(c, BorderLayout.CENTER)
            }
            revalidate()
            repaint()
        }
    }
}
