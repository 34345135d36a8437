/*
 * Tracks pointer state across the input events passed to update: current and previous local and
 * screen points, the press location, the pressed flag and the button. Each mouse event shifts the
 * current point into the last point before storing the new one, so delta is the movement since the
 * previous mouse event. A press also records the press points and the button, and a release clears
 * pressed. Key events only replace event, and any other event type throws.
 */
package com.telvifen.uibuilder.action

import com.telvifen.type.CPoint
import com.telvifen.ui.event.CInputEvent
import com.telvifen.ui.event.CKeyEvent
import com.telvifen.ui.event.EventType
import com.telvifen.ui.event.MouseButton
import com.telvifen.ui.event.WidgetMouseEvent
import com.telvifen.util.GuiUtils

open class EventState {

    /**
     * Set by update; reading it, or anything derived from it, before the first update throws
     * because it is lateinit.
     */
    lateinit var event: CInputEvent

    fun getEventType() = event.eventType

    /**
     * Renamed on the JVM because its getter would otherwise share the signature of getEventType.
     */
    @get:JvmName("eventTypeValue")
    val eventType: EventType get() = event.eventType

    val currentPoint = CPoint()
    val currentScreenPoint = CPoint()
    private val lastPoint = CPoint()
    private val lastScreenPoint = CPoint()

    private val pressPoint = CPoint()
    private val pressScreenPoint = CPoint()
    var pressed = false
        private set
    private var mouseButton: MouseButton = MouseButton.NoButton

    /** True while a mouse button is held down. */
    val isPressed: Boolean get() = pressed


    fun isConsumed(): Boolean {
        return event.isRightButtonDown
    }

    fun hasModifier(keyCode: Int): Boolean {
        return GuiUtils.isKeyDown(keyCode)
    }

    /**
     * For example, a last point of (10,10) and a current point of (14,7) give (4,-3).
     */
    val delta: CPoint get() = lastPoint.let { currentPoint - it }

    fun update(inputEvent: CInputEvent) {
        this.event = inputEvent

        if (inputEvent is WidgetMouseEvent) {
            lastPoint.set(currentPoint)
            currentPoint.set(inputEvent.localPoint)

            lastScreenPoint.set(currentScreenPoint)
            currentScreenPoint.set(inputEvent.screenPoint)

            if (inputEvent.eventType == EventType.MOUSE_PRESSED) {
                pressPoint.set(currentPoint)
                pressScreenPoint.set(currentScreenPoint)
                pressed = true
                mouseButton = inputEvent.button
            } else if (inputEvent.eventType == EventType.MOUSE_RELEASED) {
                pressed = false
            }
        } else if (inputEvent is CKeyEvent) {
            // key events leave the pointer state unchanged
        } else {
            throw IllegalStateException("illegal state : " + inputEvent)
        }
    }

    companion object
}
