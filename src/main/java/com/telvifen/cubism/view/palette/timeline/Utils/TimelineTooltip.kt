/*
 * Shows a small, undecorated, always-on-top hover tooltip that follows the mouse. A repeating 100
 * ms Swing timer measures real elapsed time and feeds it to tickHover. Once startHover has armed
 * it and more than delayMs has passed, tickHover shows the window if there is text. setText
 * converts the text to HTML, cutting it to five lines, and resizes or hides the window. stopHover
 * disarms it and hides the window.
 */
package com.telvifen.cubism.view.palette.timeline.Utils

import app.text.Messages
import com.telvifen.type.CColor
import com.telvifen.type.CInsets
import com.telvifen.type.CPoint
import com.telvifen.ui.FlatLaF.FlatLaFCommon
import com.telvifen.ui.border.CLineBorder
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.window.DialogWindow
import com.telvifen.util.UiThreads

import java.awt.event.MouseEvent

import javax.swing.Timer

object TimelineTooltip {

  private val label = CLabel()
  /**
   * True between startHover and stopHover. While it is false, timer ticks do nothing.
   */
  private var active = false
  private var elapsedMs = 0L
  private var delayMs = 250
  private var text: String = ""

  /**
   * Built once when the object is first used. Non-focusable, so showing it does not take focus
   * from the timeline.
   */
  private val window = DialogWindow().also {
    val box = CVBox().apply {
      border = CLineBorder(CColor(FlatLaFCommon.theme.borderColor))
      backgroundColor = CColor(FlatLaFCommon.theme.backgroundColor)
      label.padding = CInsets(2, 2, 2, 2)
      +label
    }
    it.contentPane = box
    it.titleBarVisible = false
    it.alwaysOnTop = true
    it.isResizable = true
    it.jDialog.focusableWindowState = false
    it.pack()
  }

  private val timer: Timer
  private var lastTickTime = System.currentTimeMillis()

  init {
    // Measures time with the wall clock rather than assuming 100 ms, since ticks can arrive late.
    timer = Timer(100) { _ ->
      UiThreads.invokeNowOrLater {
        val now = System.currentTimeMillis()
        val dt = now - lastTickTime
        tickHover(dt)
        lastTickTime = now
      }
    }
    timer.isRepeats = true
    timer.start()
  }

  private fun isTextEmpty(): Boolean {
    return text == ""
  }

  // Shows the tooltip once the hover has lasted longer than delayMs, hides it when there is no text
  private fun tickHover(deltaMs: Long) {
    if (!active) return
    elapsedMs += deltaMs
    // With 250 ms and ticks of about 100 ms, the window appears on the third tick, when 300
    // exceeds 250.
    if (elapsedMs > delayMs) {
      if (!isTextEmpty()) {
        if (!window.isShowing) {
          // pack before show, so the size fits the current label.
          window.pack()
          window.show()
        }
      } else {
        if (window.isShowing) {
          window.hide()
        }
      }
    }
  }

  fun startHover() {
    elapsedMs = 0L
    active = true
  }

  fun stopHover() {
    elapsedMs = 0L
    active = false
    if (window.isShowing) {
      window.hide()
    }
  }

  fun followMouse(e: MouseEvent) {
    // Offset 12 px right and 6 px down so the window does not sit under the pointer.
    window.location = CPoint(e.locationOnScreen.x + 12, e.locationOnScreen.y + 6)
  }

  fun setText(value: String) {
    val changed = value != text
    text = value
    // Only the first five lines are shown
    val shown = if (text.lines().size > 5) {
      "${text.lines().slice(0..4).fold("") { acc, line -> "$acc$line${Messages.identity("\n")}" }}${Messages.identity("...")}"
    } else {
      // With seven lines of text, the first five are each followed by a newline and then "..." is
      // added.
      text
    }
    // Each \n and \r becomes <br> so the label renders multiple lines.
    val html = "${Messages.identity("<html>")}${
      shown.replace(
        Messages.identity("\n"),
        Messages.identity("<br>")
      ).replace(Messages.identity("\r"), Messages.identity("<br>"))
    }${Messages.identity("</html>")}"
    label.text = html
    // Repacks only when the text actually changed and is not empty.
    if (changed && !isTextEmpty()) {
      window.pack()
    }
    // Empty text restarts the delay count and hides the window.
    if (isTextEmpty()) {
      elapsedMs = 0L
      if (window.isShowing) {
        window.hide()
      }
    }
  }
}
