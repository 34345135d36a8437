/*
 * Wraps a Swing CompoundBorder and can build one from two or more borders by nesting them with the
 * first outermost: a, b, c become CompoundBorder(a, CompoundBorder(b, c)). The CBorder form reads
 * each wrapper's jBorder at construction, so later reassigning those fields does not reach this
 * border.
 */
package com.telvifen.ui.border

import javax.swing.border.Border
import javax.swing.border.CompoundBorder

class CCompoundBorder : CBorder {
	constructor() {
		jBorder = DUMMY_BORDER
	}

	constructor(vararg borders: Border) : super() {
		// Fewer than two borders throws, which also keeps recursiveCompound from indexing an empty
		// array.
		if (borders.size < 2) throw IllegalStateException("illegal state : ${borders.size}")
		jBorder = recursiveCompound(borders, 0)
	}

	constructor(vararg borders: CBorder) : super() {
		if (borders.size < 2) throw IllegalStateException("illegal state : ${borders.size}")
		jBorder = recursiveCompound(borders, 0)
	}

	constructor(border: CompoundBorder) : super() {
		jBorder = border
	}

	// Nests the borders from index i onward, outermost first.
	private fun recursiveCompound(borders: Array<out Border>, i: Int): Border =
		if (i + 1 >= borders.size) borders[i]
		else CompoundBorder(borders[i], recursiveCompound(borders, i + 1))

	private fun recursiveCompound(borders: Array<out CBorder>, i: Int): Border =
		if (i + 1 >= borders.size) borders[i].jBorder
		else CompoundBorder(borders[i].jBorder, recursiveCompound(borders, i + 1))
}
