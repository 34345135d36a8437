/*
 * Binds mouse callbacks either to a CWidget's handler properties or to a Swing component's
 * listeners, and routes presses, releases and drags through one ClickTracker per binding. The
 * tracker counts drag events between a press and its release. Drags up to the margin are withheld
 * from onDragged. A release that saw between one drag and the margin is also reported to onClick,
 * as a copy of the release event. With draggable false the margin is 0, so every drag while
 * pressed is passed on and no extra click is made.
 */
package com.telvifen.ui.event

import com.telvifen.ui.CWidget
import java.awt.event.MouseEvent
import java.awt.event.MouseListener
import java.awt.event.MouseMotionListener
import java.awt.event.MouseWheelEvent
import java.awt.event.MouseWheelListener
import javax.swing.JComponent

object MouseEventBinder {
  fun attachToWidget(
    widget: CWidget,
    draggable: Boolean = true,
    onClick: ((WidgetMouseEvent) -> Unit)? = null,
    onPressed: ((DragGesture) -> Unit)? = null,
    onDragged: ((DragGesture) -> Unit)? = null,
    onReleased: ((DragGesture) -> Unit)? = null,
    onMoved: ((WidgetMouseEvent) -> Unit)? = null,
    onEntered: ((WidgetMouseEvent) -> Unit)? = null,
    onExited: ((WidgetMouseEvent) -> Unit)? = null,
    onWheel: ((UiMouseWheelEvent) -> Unit)? = null
  ) {
    // A margin of 2 lets two drag events pass as jitter before a drag is reported.
    val clickTracker = ClickTracker(true, if (draggable) 2 else 0)
    // The pressed and released handlers are set even when their callbacks are null, because the
    // tracker's state depends on them.
    widget.onMousePressed = { m: DragGesture ->
      if (clickTracker.handlePress(m)) {
        onPressed?.invoke(m)
      }
    }
    widget.onMouseReleased = { m: DragGesture ->
      if (clickTracker.handleRelease(m)) {
        onReleased?.invoke(m)
      }
      // A release shortly after the press (within the dragging margin) is reported as a click
      if (clickTracker.wasQuickClick()) {
        // Example with margin 2: press, two drags and a release give previousClickCount 2, so a
        // click is made; three drags give 3 and no click is made.
        val clickEvent = clickTracker.withId(m.awtEvent, 500)
        onClick?.invoke(WidgetMouseEvent(clickEvent))
      }
    }
    // onClick thus gets the widget's own click events as well as the ones made on release.
    if (onClick != null) {
      widget.onMouseClicked = { m: WidgetMouseEvent -> onClick(m) }
    }
    // Without onDragged no drag handler is set, so checkDragged is never called, the count stays 0
    // and wasQuickClick never reports a click.
    if (onDragged != null) {
      widget.onMouseDragged = { m: DragGesture ->
        if (clickTracker.checkDragged()) {
          onDragged(m)
        }
      }
    }
    if (onMoved != null) {
      widget.onMouseMoved = onMoved
    }
    if (onEntered != null) {
      widget.onMouseEntered = onEntered
    }
    if (onExited != null) {
      widget.onMouseExited = onExited
    }
    if (onWheel != null) {
      widget.onMouseWheelEvent = onWheel
    }
  }

  fun attachToComponent(
    component: JComponent,
    draggable: Boolean = true,
    onClick: ((MouseEvent?) -> Unit)? = null,
    onPressed: ((MouseEvent?) -> Unit)? = null,
    onDragged: ((MouseEvent?) -> Unit)? = null,
    onReleased: ((MouseEvent?) -> Unit)? = null,
    onMoved: ((MouseEvent?) -> Unit)? = null,
    onEntered: ((MouseEvent?) -> Unit)? = null,
    onExited: ((MouseEvent?) -> Unit)? = null,
    onWheel: ((MouseWheelEvent?) -> Unit)? = null
  ) {
    // Unlike the widget binder, this tracker accepts a second single-button press while one is
    // held and records it again.
    val clickTracker = ClickTracker(false, if (draggable) 2 else 0)
    component.addMouseListener(object : MouseListener {
      override fun mouseClicked(e: MouseEvent?) {
        onClick?.invoke(e)
      }

      override fun mousePressed(e: MouseEvent?) {
        if (clickTracker.handlePress(e)) {
          onPressed?.invoke(e)
        }
      }

      override fun mouseReleased(e: MouseEvent?) {
        if (clickTracker.handleRelease(e)) {
          onReleased?.invoke(e)
        }
        if (clickTracker.wasQuickClick()) {
          val clickEvent = e?.let { clickTracker.withId(it, 500) }
          onClick?.invoke(clickEvent)
        }
      }

      override fun mouseEntered(e: MouseEvent?) {
        onEntered?.invoke(e)
      }

      override fun mouseExited(e: MouseEvent?) {
        onExited?.invoke(e)
      }
    })

    // With neither onMoved nor onDragged, no drags are counted, so no click is made on release.
    if (onMoved != null || onDragged != null) {
      component.addMouseMotionListener(object : MouseMotionListener {
        override fun mouseMoved(e: MouseEvent?) {
          onMoved?.invoke(e)
        }

        override fun mouseDragged(e: MouseEvent?) {
          if (clickTracker.checkDragged()) {
            onDragged?.invoke(e)
          }
        }
      })
    }

    if (onWheel != null) {
      component.addMouseWheelListener(object : MouseWheelListener {
        override fun mouseWheelMoved(e: MouseWheelEvent?) {
          onWheel(e)
        }
      })
    }
  }

  /**
   * isWidgetEvent only decides whether a repeated single-button press may replace the recorded
   * one; draggingMargin is the number of drag events tolerated.
   */
  private class ClickTracker(
    private val isWidgetEvent: Boolean,
    private val draggingMargin: Int,
  ) {
    private var pressed = false
    private var pressedButton = 0
    /**
     * Counts drag events since the last press; previousClickCount keeps that count after the
     * release for wasQuickClick.
     */
    private var clickCount = 0
    private var previousClickCount = 0

    /**
     * Counts how many of three button bits are set in the extended modifiers.
     */
    private fun countButtonsDown(event: MouseEvent): Int {
      var downCount = 0
      val modifiersEx = event.modifiersEx
      if ((modifiersEx and 0x400) != 0) {
        downCount++
      }
      if ((modifiersEx and 0x800) != 0) {
        downCount++
      }
      if ((modifiersEx and 0x1000) != 0) {
        downCount++
      }
      return downCount
    }

    fun handlePress(event: MouseEvent?): Boolean {
      if (event == null) {
        return false
      }
      val button = event.button
      if (button == MouseEvent.NOBUTTON) {
        return false
      }
      val downCount = countButtonsDown(event)
      // With exactly one bit set, a first press is recorded; an overlapping press is ignored for
      // widgets and recorded again for components.
      if (downCount == 1) {
        if (!pressed) {
          recordPress(event, this)
          return true
        }
        if (isWidgetEvent) {
          return false
        }
        recordPress(event, this)
        return true
      }
      // With zero or several bits set, the press is recorded only if nothing is held, so extra
      // buttons pressed during a hold are ignored.
      if (!pressed) {
        recordPress(event, this)
        return true
      }
      return false
    }

    fun handlePress(m: WidgetMouseEvent): Boolean {
      return handlePress(m.awtEvent)
    }

    /**
     * Only the release of the button recorded at the press ends the hold; other releases return
     * false and leave the counts alone.
     */
    fun handleRelease(event: MouseEvent?): Boolean {
      if (event == null) {
        return false
      }
      if (!pressed) {
        return false
      }
      if (event.button != pressedButton) {
        return false
      }
      pressed = false
      pressedButton = 0
      previousClickCount = clickCount
      clickCount = 0
      return true
    }

    fun handleRelease(m: WidgetMouseEvent): Boolean {
      return handleRelease(m.awtEvent)
    }

    /**
     * Counts every drag, even one without a press, but returns true only while pressed and once
     * the count passes the margin, for example from the third drag with margin 2.
     */
    fun checkDragged(): Boolean {
      clickCount++
      if (!pressed) {
        return false
      }
      return clickCount > draggingMargin
    }

    /**
     * True only for a count from 1 up to the margin; with margin 0 it can never be true.
     */
    fun wasQuickClick(): Boolean {
      if (previousClickCount == 0) {
        return false
      }
      return previousClickCount <= draggingMargin
    }

    /**
     * Builds a new event with the given id and copies the source, time, extended modifiers,
     * position, click count, popup flag and button.
     */
    fun withId(event: MouseEvent, id: Int): MouseEvent {
      return MouseEvent(
        event.component,
        id,
        event.getWhen(),
        event.modifiersEx,
        event.x,
        event.y,
        event.clickCount,
        event.isPopupTrigger,
        event.button
      )
    }

    /**
     * Resets both counts so that each press starts a fresh drag count.
     */
    private fun recordPress(event: MouseEvent?, tracker: ClickTracker) {
      if (event == null) {
        return
      }
      tracker.pressedButton = event.button
      tracker.pressed = true
      tracker.clickCount = 0
      tracker.previousClickCount = 0
    }
  }
}
