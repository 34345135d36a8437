/*
 * Gives scroll bars a fixed 12-pixel preferred size and larger scroll steps, and exposes that size
 * to other code.
 */
package com.telvifen.ui.swingImpl

import java.awt.Adjustable
import java.awt.Dimension
import javax.swing.JScrollBar

internal object ScrollBarStyler {
	private const val SCROLLBAR_SIZE = 12
	
	fun getScrollBarSize(): Int {
		return SCROLLBAR_SIZE
	}
	
	fun styleScrollBar(bar: JScrollBar) {
		if (bar.orientation == Adjustable.VERTICAL) {
			bar.preferredSize = Dimension(SCROLLBAR_SIZE, SCROLLBAR_SIZE)
		} else {
			bar.preferredSize = Dimension(SCROLLBAR_SIZE, SCROLLBAR_SIZE)
		}
		// Each arrow step moves 40 units and each track click moves 100.
		bar.unitIncrement = 40
		bar.blockIncrement = 100
	}
}
