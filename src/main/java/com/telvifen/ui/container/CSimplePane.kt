package com.telvifen.ui.container

import com.telvifen.ui.CWidget
import com.telvifen.ui.WidgetLookup
import java.awt.BorderLayout

/**
 * 子要素を1つだけ持ち、全体に広げて表示するPane
 */
open class CSimplePane() : CAbstractPane() {

    init {
        jPanel.layout = BorderLayout()
    }

    constructor(center: CWidget) : this() {
        this.center = center
    }

    /**
     * 表示する子要素. Setting it replaces the previous one; null leaves the pane empty.
     */
    open var center: CWidget?
        get() = jPanel.components.firstOrNull()?.let { WidgetLookup.findWidget(it) }
        set(v) {
            // Clearing first keeps at most one child in the panel.
            jPanel.removeAll()
            if (v != null) jPanel.add(v.jComponent, BorderLayout.CENTER)
            jPanel.revalidate()
            // The repaint also clears the area of a removed child when no new one takes its place.
            jPanel.repaint()
        }

    @JvmName("setCenterWidget")
    fun setCenter(v: CWidget?) {
        center = v
    }

    /** The pane holds one child, so adding replaces it. */
    override fun add(child: CWidget, _index: Int) {
        // The index is ignored.
        center = child
    }
}
