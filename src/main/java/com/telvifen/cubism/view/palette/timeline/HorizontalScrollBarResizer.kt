/*
 * Resizes the scroll pane's horizontal scroll bar each time a component event is passed to invoke.
 */
package com.telvifen.cubism.view.palette.timeline

import com.telvifen.ui.container.CScrollPane
import com.telvifen.ui.event.ComponentEventWrapper
import java.awt.Dimension

internal class HorizontalScrollBarResizer(
  private val pane: CScrollPane,
) : (ComponentEventWrapper) -> Unit {
  fun resizeHorizontalScrollBar(e: ComponentEventWrapper) {
    // The width is the pane width minus 400 and the height is fixed at 20, so a 900-wide pane
    // gives a 500 by 20 bar.
    pane.jScrollPane.horizontalScrollBar.preferredSize =
      Dimension(pane.width - 400, 20)
  }

  override fun invoke(e: ComponentEventWrapper) {
    resizeHorizontalScrollBar(e)
  }
}
