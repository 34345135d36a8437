/*
 * A JScrollPane whose two scroll bars get the shared styling, and whose preferred size goes
 * through the user-preferred-size resolver, so values set in userPrefW and userPrefH can take part
 * in the result.
 */
package com.telvifen.ui.swingImpl

import com.telvifen.ui.IUserPreferredSize
import java.awt.Component
import java.awt.Dimension
import javax.swing.JScrollPane

internal class ScrollPane : JScrollPane, IUserPreferredSize {
	override var userPrefW: Int = -1
	override var userPrefH: Int = -1

	constructor(): super()
	constructor(view: Component?) : super(view)

	/**
	 * Runs for both constructors, after the superclass has created both scroll bars, so the
	 * styling never sees a missing bar.
	 */
	init {
		ScrollBarStyler.styleScrollBar(verticalScrollBar)
		ScrollBarStyler.styleScrollBar(horizontalScrollBar)
	}

	override fun getPreferredSize(): Dimension {
		return adjustPreferredSize(super.getPreferredSize())
	}

	fun adjustPreferredSize(dimension: Dimension?): Dimension {
		return IUserPreferredSize.Defaults.resolveSize(this, dimension)
	}
}
