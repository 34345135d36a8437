/*
 * Scrolls the builder's scroll pane viewport by the mouse movement reported in EventState.
 * handleEvent forwards to dispatchEvent, which resets the carried offset on a press and calls
 * scrollViewport on a press or a drag; other event types are ignored. nextAction gives a new
 * high-priority DragScrollBehavior only while hasModifier(32) is true, and the cursor is always
 * the drag cursor.
 */
package com.telvifen.uibuilder.action

import com.telvifen.type.CCursor
import com.telvifen.type.CPoint
import com.telvifen.ui.CPainter
import com.telvifen.ui.CWidget
import com.telvifen.ui.container.CViewport
import com.telvifen.ui.event.EventType
import com.telvifen.uibuilder.context.BuilderController
import com.telvifen.util.MathUtil

open class DragScrollBehavior(priority: Priority = Priority.zero) : Action2(priority) {
    private val offset = CPoint(0, 0)

    override fun nextAction(state: EventState, builder: BuilderController) =
            createChild(state, builder)

    override fun getCursor(state: EventState, builder: BuilderController) = CCursor.dragCursor()

    override fun handleEvent(state: EventState, builder: BuilderController) {
        dispatchEvent(state, builder)
    }

    override fun paint(state: EventState, builder: BuilderController, painter: CPainter) {
    }

    private fun createChild(state: EventState, builder: BuilderController): Action2? {
        if (state.hasModifier(32)) {
            return DragScrollBehavior(Priorities.high)
        }
        return null
    }

    private fun dispatchEvent(state: EventState, builder: BuilderController) {
        val viewport = builder.scrollPane.viewport
        // With no view inside the viewport there is nothing to scroll, so the event is dropped.
        val widget = builder.scrollPane.viewport.view ?: return

        when (state.getEventType()) {
            EventType.MOUSE_PRESSED -> {
                offset.setZero()
                scrollViewport(viewport, widget, state)
            }
            EventType.MOUSE_DRAGGED -> {
                scrollViewport(viewport, widget, state)
            }
            else -> {
            }
        }
    }

    fun scrollViewport(viewport: CViewport, widget: CWidget, state: EventState) {
        val delta = state.delta
        val size = viewport.size
        val viewPosition = viewport.viewPosition
        // The view moves against the pointer delta, plus the carried offset: a view at (100,50)
        // with delta (10,-5) and zero offset targets (90,55).
        val viewPoint = CPoint(viewPosition.x - delta.x, viewPosition.y - delta.y) + offset
        // Keeps the view inside the content: a view 500 wide in a viewport 200 wide is limited to
        // 0..300.
        viewPoint.x = MathUtil.clamp(viewPoint.x, 0, widget.width - size.width)
        viewPoint.y = MathUtil.clamp(viewPoint.y, 0, widget.height - size.height)
        viewport.viewPosition = CPoint(viewPoint.x, viewPoint.y)
        // Records the movement actually applied after clamping; the next drag adds it to its
        // target, and a press resets it.
        offset.set(viewPoint.x - viewPosition.x, viewPoint.y - viewPosition.y)
        widget.repaint()
    }

    companion object
}
