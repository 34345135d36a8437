/*
 * Wraps the given JComponent in a transparent BorderLayout SizedPanel that serves as the widget's
 * Swing component.
 */
package com.telvifen.ui

import com.telvifen.ui.swingImpl.SizedPanel
import java.awt.BorderLayout
import javax.swing.JComponent

open class CSwingComponent<T : JComponent>(
  val comp: T
) : CWidget() {
  val simpleWrapper: SizedPanel =
      SizedPanel().also {
        it.layout = BorderLayout()
        it.add(comp)
        it.isOpaque = false
      }

  init {
    // Runs after simpleWrapper's initializer because Kotlin initializes in declaration order.
    setJComponent(simpleWrapper)
  }

  val swingComp: T
    get() = comp
}
