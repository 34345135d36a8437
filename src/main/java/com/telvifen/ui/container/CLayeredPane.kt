package com.telvifen.ui.container

import com.telvifen.ui.CWidget
import com.telvifen.ui.swingImpl.SizedLayeredPane
import java.awt.Container
import java.awt.Dimension
import java.awt.LayoutManager
import javax.swing.JLayeredPane

/**
 * 子要素を層に分けて重ねるPane.
 * A pane made here stretches every child over its whole area; the layered pane of a [CRootPane]
 * keeps its own layout, where overlay children keep the bounds they are given.
 */
open class CLayeredPane(val jLayeredPane: JLayeredPane) : CContainer() {

    /**
     * A JLayeredPane has no layout manager of its own, so without FillLayout its children would
     * keep zero bounds.
     */
    constructor() : this(SizedLayeredPane().also { it.layout = FillLayout() })

    init {
        jComponent = jLayeredPane
    }

    /** 層. A higher layer is drawn above a lower one. */
    enum class Layer(val value: Int) {
        Base(JLayeredPane.DEFAULT_LAYER),
        Blocker(JLayeredPane.MODAL_LAYER),
        Popup(JLayeredPane.POPUP_LAYER),
        Overlay(JLayeredPane.DRAG_LAYER)
    }

    /** [widget] を層 [layer] に加える */
    fun addOnLayer(widget: CWidget, layer: Layer) {
        // The layer must be passed as an Integer object; a plain Int would select the
        // add(Component, int) overload and be taken as an index.
        jLayeredPane.add(widget.jComponent, Integer.valueOf(layer.value))
        jLayeredPane.revalidate()
    }

    /** [widget] を層 [layer] へ移す */
    fun setLayer(widget: CWidget, layer: Layer) {
        // Moving between layers changes only the painting order, not the bounds, so a repaint is
        // enough.
        jLayeredPane.setLayer(widget.jComponent, layer.value)
        jLayeredPane.repaint()
    }

    /** Adding puts the child on the base layer. */
    override fun add(child: CWidget, _index: Int) {
        // The index is ignored. The order within the base layer is left to the JLayeredPane.
        addOnLayer(child, Layer.Base)
    }

    /** Sizes every child to the whole pane; the preferred size is the largest child's. */
    private class FillLayout : LayoutManager {
        override fun addLayoutComponent(name: String?, comp: java.awt.Component?) {}

        override fun removeLayoutComponent(comp: java.awt.Component?) {}

        override fun preferredLayoutSize(parent: Container): Dimension = size(parent) { it.preferredSize }

        override fun minimumLayoutSize(parent: Container): Dimension = size(parent) { it.minimumSize }

        /**
         * For children of 100x20 and 60x40 and insets of 2 on every side, the result is 104x44.
         */
        private inline fun size(parent: Container, of: (java.awt.Component) -> Dimension): Dimension {
            var w = 0
            var h = 0
            for (c in parent.components) {
                val d = of(c)
                w = maxOf(w, d.width)
                h = maxOf(h, d.height)
            }
            val i = parent.insets
            return Dimension(w + i.left + i.right, h + i.top + i.bottom)
        }

        override fun layoutContainer(parent: Container) {
            val i = parent.insets
            for (c in parent.components) {
                // Every child gets the same bounds, so which one is seen depends only on its layer
                // and its position within that layer.
                c.setBounds(i.left, i.top, parent.width - i.left - i.right, parent.height - i.top - i.bottom)
            }
        }
    }
}
