package com.telvifen.cubism.view.gl.SGFramework

import com.jogamp.opengl.GLAutoDrawable
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.view.gl.SGFramework.Panel.SGViewTabBox
import com.telvifen.graphics3d.shader.BufferHelper
import com.telvifen.graphics3d.view.glWrapper.GLJPanelWrapper
import com.telvifen.ui.CWidget
import com.telvifen.ui.ComponentUtils
import javax.swing.JComponent
import javax.swing.JLayeredPane

/**
 * ビューウインドウ: one GL panel (sharing the resources of [drawable]) on which the views of its
 * window manager are drawn, with the tab strips of the tab boxes over it. [widget] is what the
 * main window shows.
 */
class SGFrameworkWindow(completePack: CECompletePack, drawable: GLAutoDrawable) {

    private val panel = GLJPanelWrapper(BufferHelper.glCapabilities(), drawable.context)

    private val manager = SGViewWindowManager(completePack, this)

    private val headers = ArrayList<JComponent>()

    private val pane = object : JLayeredPane() {
        override fun doLayout() {
            // The GL panel is sized first: layoutBoxes reads the panel's width and height.
            panel.jComponent.setBounds(0, 0, width, height)
            manager.layoutBoxes()
            // The strips are placed last, from the bounds the layout has just given the boxes.
            placeHeaders(manager.tabBoxes())
        }
    }

    /** The widget of the window (the GL panel and the tab strips). */
    val widget: CWidget = CWidget().also { it.setJComponent(pane) }

    init {
        // The input on the GL panel is the widget's (the panel covers the widget from its origin).
        ComponentUtils.linkWidget(panel.jComponent, widget)
        // The cast to Any selects the add overload taking a constraint, which JLayeredPane reads
        // as the layer; an Int would be taken as an index.
        pane.add(panel.jComponent, JLayeredPane.DEFAULT_LAYER as Any)
        panel.addRenderCallback { rc -> manager.render(rc) }
        panel.onInputEvent = { e -> manager.onInputEvent(e) }
    }

    fun viewWindowManager(): SGViewWindowManager = manager

    fun getWindowManager(): SGViewWindowManager = manager

    fun glPanel(): GLJPanelWrapper = panel

    fun getPanelWrapper(): GLJPanelWrapper = panel

    val mainViewPanel: GLJPanelWrapper
        get() = panel

    /** The window manager of the views drawn in this window. */
    val activeViewWindow: SGViewWindowManager?
        get() = manager

    /** The tab strips shown are those of [boxes]. */
    internal fun syncHeaders(boxes: List<SGViewTabBox>) {
        val wanted = boxes.map { it.tabButtonsPanel.component }
        // Only strips that came or went are removed or added; the others stay in the pane.
        for (h in headers.filter { it !in wanted }) pane.remove(h)
        // The palette layer is above the default layer, so the strips are drawn over the GL panel.
        for (h in wanted.filter { it !in headers }) pane.add(h, JLayeredPane.PALETTE_LAYER as Any)
        headers.clear()
        headers.addAll(wanted)
        placeHeaders(boxes)
        pane.revalidate()
        pane.repaint()
    }

    private fun placeHeaders(boxes: List<SGViewTabBox>) {
        val height = Math.round(ClippingMaskPool.Sizes.headerHeight())
        for (box in boxes) {
            val b = box.bounds
            // A strip is never taller than its box.
            box.tabButtonsPanel.component.setBounds(b.x, b.y, b.width, minOf(height, b.height))
        }
    }
}
