/*
 * Wraps a wheel event as a widget mouse event and reads the scroll amount and wheel rotation from
 * inputEvent, which keyDescription casts to MouseWheelEvent.
 */
package com.telvifen.ui.event

import java.awt.event.MouseWheelEvent

open class UiMouseWheelEvent(e: MouseWheelEvent) : WidgetMouseEvent(e) {
  companion object
  val keyDescription: MouseWheelEvent
    get() = inputEvent as MouseWheelEvent

  val scrollAmount2: Int
    get() = keyDescription.scrollAmount

  val wheelRotation2: Int
    get() = keyDescription.wheelRotation

  val wheelRotation: Int
    get() = keyDescription.wheelRotation
}
