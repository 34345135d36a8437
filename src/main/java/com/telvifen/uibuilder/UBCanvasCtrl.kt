/*
 * Puts the edited document under a transparent overlay in an OverlayLayout stack, shows that stack
 * in a scroll pane inside the loaded canvasPane, and sends the overlay's mouse input through one
 * shared eventState to actionManager. Presses and moves pick an action with findAction. Presses,
 * drags and releases then call update and repaint the overlay, whose paint lets actionManager.draw
 * show the feedback. refresh swaps in the document's current root component.
 */
package com.telvifen.uibuilder

import com.telvifen.type.CCursor
import com.telvifen.ui.CPainter
import com.telvifen.ui.CWidget
import com.telvifen.ui.container.CBorderPane
import com.telvifen.ui.container.CScrollPane
import com.telvifen.ui.cx.CX
import com.telvifen.ui.cx.CXLoadable
import com.telvifen.ui.event.WidgetMouseEvent
import com.telvifen.uibuilder.action.ActionManager
import com.telvifen.uibuilder.action.EventState
import com.telvifen.uibuilder.context.BuilderController
import java.awt.Graphics
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.OverlayLayout

/**
 * UIビルダーのキャンバス: the document shown in a scroll pane, under a transparent layer that
 * takes the mouse. Each press picks the action to run ([ActionManager]); drags and releases go
 * to it, and it paints its feedback on the layer.
 */
class UBCanvasCtrl(private val controller: BuilderController) : CXLoadable("UBCanvas.cx") {

    @CX
    lateinit var canvasPane: CBorderPane

    val scrollPane = CScrollPane()

    private val eventState = EventState()

    private val actionManager = ActionManager(this)

    /** The layer over the document: it takes the mouse and paints the action's feedback. */
    private val overlay = object : JComponent() {
        override fun paintComponent(g: Graphics) {
            // g.create() gives the painter its own Graphics copy, so disposing it in the finally
            // block, even when draw throws, leaves the Graphics that Swing passed in usable.
            val painter = CPainter(g.create(), null as CWidget?)
            try {
                actionManager.draw(eventState, controller, painter)
            } finally {
                painter.dispose()
            }
        }
    }

    private val documentHolder = JPanel(java.awt.BorderLayout())

    /**
     * Swing paints the child added first on top and gives it the mouse events, so the overlay,
     * added before documentHolder, covers the document and receives the input.
     */
    private val stack = JPanel().also {
        it.layout = OverlayLayout(it)
        it.add(overlay)
        it.add(documentHolder)
    }

    /** The cursor over the canvas. */
    var cursor: CCursor? = null
        set(v) {
            field = v
            overlay.cursor = v?.jCursor
        }

    init {
        // Not opaque, so the document under the overlay shows through.
        overlay.isOpaque = false
        val mouse = object : MouseAdapter() {
            override fun mousePressed(e: MouseEvent) {
                eventState.update(WidgetMouseEvent(e))
                // findAction runs before update, so this press is already handled by the action
                // chosen for it.
                actionManager.findAction(eventState, controller)
                actionManager.update(eventState, controller)
                overlay.repaint()
            }

            override fun mouseDragged(e: MouseEvent) = forward(e)

            override fun mouseReleased(e: MouseEvent) = forward(e)

            // A move only records the position and picks an action; nothing is updated or
            // repainted.
            override fun mouseMoved(e: MouseEvent) {
                eventState.update(WidgetMouseEvent(e))
                actionManager.findAction(eventState, controller)
            }
        }
        overlay.addMouseListener(mouse)
        overlay.addMouseMotionListener(mouse)
    }

    private fun forward(e: MouseEvent) {
        eventState.update(WidgetMouseEvent(e))
        actionManager.update(eventState, controller)
        overlay.repaint()
    }

    override fun loadCX(): CWidget {
        val root = super.loadCX() as CWidget
        scrollPane.setViewportView(stack)
        canvasPane.setCenter(scrollPane)
        refresh()
        return root
    }

    /** Shows the current document again. */
    fun refresh() {
        // The holder keeps exactly one child, the document's current root component, and
        // revalidate lays it out again.
        documentHolder.removeAll()
        documentHolder.add(controller.document.rootPane.jComponent)
        documentHolder.revalidate()
        repaint()
    }

    fun repaint() {
        documentHolder.repaint()
        overlay.repaint()
    }
}
