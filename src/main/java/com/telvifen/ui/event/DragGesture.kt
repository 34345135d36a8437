/*
 * Tracks one press, drag and release sequence as a mouse event that keeps updating itself. The
 * constructor records the press. Each onDrag or onRelease moves current into previous, wraps the
 * new AWT event as current, and then calls initFrom so that this object's own local and screen
 * points follow the latest event. The delta methods compare those points with previous. The press
 * time, the release time and eventCount decide through isGesture whether the sequence counts as a
 * gesture or stays a click, and a trail of raw event points grows with each drag.
 */
package com.telvifen.ui.event

import com.telvifen.type.CArrayList
import com.telvifen.type.CPoint
import java.awt.event.MouseEvent

class DragGesture(press: MouseEvent) : WidgetMouseEvent(press) {
    private lateinit var pressed: WidgetMouseEvent
    private lateinit var current: WidgetMouseEvent
    private lateinit var previous: WidgetMouseEvent

    /**
     * Nothing in this class raises the count except setEventCount.
     */
    private var eventCount = 0
    private var startTime: Long = 0
    private var endTime: Long = 0

    private val points = CArrayList<CPoint>()

    init {
        // One wrapper serves as pressed, current and previous at once, so every delta is 0 until
        // the first drag.
        val me = WidgetMouseEvent(press)
        setPressed(me)
        setCurrent(me)
        setPrevious(me)
        points.add(CPoint(press.point.x, press.point.y))
        startTime = System.currentTimeMillis()
    }

    fun getPressed(): WidgetMouseEvent {
        return pressed
    }

    fun setPressed(pressed: WidgetMouseEvent) {
        this.pressed = pressed
    }

    fun getCurrent(): WidgetMouseEvent {
        return current
    }

    fun setCurrent(current: WidgetMouseEvent) {
        this.current = current
    }

    fun getPrevious(): WidgetMouseEvent {
        return previous
    }

    fun setPrevious(previous: WidgetMouseEvent) {
        this.previous = previous
    }

    fun getEventCount(): Int {
        return eventCount
    }

    fun setEventCount(i: Int) {
        this.eventCount = i
    }

    @Suppress("unused")
    fun getPoints(): CArrayList<CPoint> {
        return points
    }

    private fun getMinEventCount() = 3
    private fun getMinDuration() = 60L
    /**
     * Needs at least 3 events and more than 60 ms from construction to release. Before release
     * endTime is 0, so the difference is negative and the result is false. For example, a press at
     * 1000 ms and a release at 1070 ms with eventCount 3 give 70 > 60, which is a gesture.
     */
    fun isGesture(): Boolean {
        return getEventCount() >= getMinEventCount() &&
                endTime - startTime > getMinDuration()
    }

    /** Still a click: the drag has not (yet) become a gesture. */
    val isClicked: Boolean
        get() = !isGesture()

    /**
     * Uses this object's local x, which the latest initFrom refreshed, minus previous: previous x
     * 10 with a drag to x 14 gives 4.
     */
    fun getDeltaX(): Int {
        return getLocalPoint().x - getPrevious().getLocalX()
    }

    fun getDeltaY(): Int {
        return getLocalPoint().y - getPrevious().getLocalY()
    }

    fun getDeltaPoint(): CPoint {
        val currentScreenPoint = getLocalPoint()
        val previousScreenPoint = getPrevious().getLocalPoint()
        return CPoint(
            currentScreenPoint.x - previousScreenPoint.x,
            currentScreenPoint.y - previousScreenPoint.y
        )
    }

    /**
     * Works like getDeltaY but in screen coordinates, which stay comparable even if the
     * widget-local conversion fell back to raw component points.
     */
    fun getDeltaYOnScreen(): Int {
        return getScreenY() - getPrevious().getScreenY()
    }

    fun onDrag(event: MouseEvent) {
        // Previous must take current before current is replaced, otherwise both would hold the new
        // event and the deltas would be 0.
        setPrevious(getCurrent())
        setCurrent(WidgetMouseEvent(event))

        // Stores event.point, which is in the AWT source component's coordinates rather than the
        // widget-local ones. Release adds no point.
        points.add(CPoint(event.point.x, event.point.y))

        initFrom(event)
    }

    fun onRelease(event: MouseEvent) {
        endTime = System.currentTimeMillis()
        setPrevious(getCurrent())
        setCurrent(WidgetMouseEvent(event))

        initFrom(event)
    }

    /** The widget the gesture began on. */
    val gestureTarget: com.telvifen.ui.AbstractSwingWidget?
        get() = getPressed().sourceWidget
    /** The drag goes on: it has not been released yet. */
    fun isDragging(): Boolean = endTime == 0L

    /** [getDeltaX] */
    @get:JvmName("deltaX_")
    val deltaX: Int
        get() = getDeltaX()

    /** [getDeltaY] */
    @get:JvmName("deltaY_")
    val deltaY: Int
        get() = getDeltaY()
    /** The pointer position of the current event, in the widget's coordinates. */
    override val position: CPoint
        get() = current.localPoint
}
