/*
 * Wraps a Swing EmptyBorder and exposes its insets as a CInsets margin. setMargin replaces jBorder
 * with a new EmptyBorder, and jEmptyBorder casts jBorder, so it throws if jBorder holds another
 * Border type.
 */
package com.telvifen.ui.border

import com.telvifen.inspector.HideInInspector
import com.telvifen.type.CInsets

import javax.swing.border.EmptyBorder

class CEmptyBorder : CBorder {
	constructor() {
		jBorder = EmptyBorder(0, 0, 0, 0)
	}

	constructor(insets: CInsets) {
		jBorder = EmptyBorder(insets.jInsets)
	}

	constructor(top: Int, left: Int, bottom: Int, right: Int) {
		jBorder = EmptyBorder(top, left, bottom, right)
	}

	constructor(h: Int, v: Int) {
		// h fills left and right, v top and bottom: (3, 5) gives top 5, left 3, bottom 5, right 3.
		jBorder = EmptyBorder(v, h, v, h)
	}

	constructor(border: EmptyBorder) : super() {
		jBorder = border
	}

	@HideInInspector
	val jEmptyBorder: EmptyBorder
		get() = jBorder as EmptyBorder

	fun getMargin(): CInsets {
		val borderInsets = jEmptyBorder.borderInsets
		return CInsets(borderInsets)
	}

	fun setMargin(v: CInsets) {
		jBorder = EmptyBorder(v.jInsets)
	}
}
