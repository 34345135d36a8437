package com.telvifen.cubism.view.palette.timeline.Utils

import java.awt.event.MouseEvent
import javax.swing.Timer

/**
 * Scrolls the key rows while a drag reaches past their left or right edge, and extends the drag
 * (the key selection) to the frames scrolled in.
 */
object AutoScroller {
    /** What the drag extends. */
    enum class Target { SelectArea, MoveKeys }

    private var target: Target? = null
    private var direction = 0
    private var lastX = 0

    /**
     * A Swing timer fires on the event dispatch thread, so step changes the viewport on the UI
     * thread every 30 ms.
     */
    private val timer = Timer(30) { step() }

    fun isScrolling(): Boolean = timer.isRunning

    /** A drag at [x] (in the key rows) for [target]: scrolls while it is out of the visible part. */
    fun start(x: Int, target: Target) {
        this.target = target
        lastX = x
        direction = directionAt(x)
        // Called again as the drag moves; the timer is only started when it is not already
        // running.
        if (direction == 0) stop() else if (!timer.isRunning) timer.start()
    }

    /** The drag moved to [e]. */
    fun update(e: MouseEvent) {
        lastX = e.x
        direction = directionAt(e.x)
        // This only stops scrolling and never restarts it; a drag that comes back to the edge
        // needs start again.
        if (direction == 0) stop()
    }

    fun stop() {
        timer.stop()
    }

    /**
     * Does not stop the timer; call stop for that.
     */
    fun clear() {
        target = null
        direction = 0
    }

    private fun directionAt(x: Int): Int {
        if (!TimelineState.isTimelineActive()) return 0
        val view = TimelineState.getViewport()
        val left = view.viewPosition.x
        return when {
            // EDGE is a 10 px margin inside each side. With the view at x = 100 and 500 px wide, x
            // < 110 scrolls left and x > 590 scrolls right.
            x < left + EDGE -> -1
            x > left + view.width - EDGE -> 1
            else -> 0
        }
    }

    private fun step() {
        if (direction == 0 || !TimelineState.isTimelineActive()) return stop()
        val view = TimelineState.getViewport()
        val pos = view.viewPosition
        // Zero when the content is narrower than the viewport, so the view never scrolls past the
        // start.
        val maxX = (view.view.width - view.width).coerceAtLeast(0)
        // Moves STEP = 16 px per tick, clamped to the scrollable range.
        pos.x = (pos.x + direction * STEP).coerceIn(0, maxX)
        view.viewPosition = pos
        // The frame at the edge being scrolled toward is the one the drag reaches.
        val edgeX = if (direction < 0) pos.x else pos.x + view.width
        val frame = TimelineState.pixelToFrame(edgeX.toFloat())
        // For MoveKeys the current frame still follows, but the selection is not extended.
        if (target == Target.SelectArea && TimelineState.canExtendSelection()) {
            TimelineState.setSelectionEndKey(frame)
            TimelineUtils.updateSelectedKeys()
        }
        FrameSeeker.seek(frame)
        TimelineState.refreshView()
    }

    private const val EDGE = 10
    private const val STEP = 16
}
