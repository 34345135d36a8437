/*
 * Vertical alignment converting to and from the SwingConstants int codes 1, 0 and 3.
 */
package com.telvifen.ui.alignment

enum class VerticalAlignment {
	TOP,
	CENTER,
	BOTTOM;

	fun toSwingConstant(): Int {
		return when (this) {
			TOP -> 1
			CENTER -> 0
			BOTTOM -> 3
			else -> throw IllegalStateException("illegal state : $this")
		}
	}

	companion object {
		/**
		 * Only 0, 1 and 3 are accepted; 2, Swing's LEFT code, throws IllegalStateException.
		 */
		fun fromSwingConstant(i: Int): VerticalAlignment {
			return when (i) {
				0 -> CENTER
				1 -> TOP
				3 -> BOTTOM
				else -> throw IllegalStateException("illegal state : $i")
			}
		}
	}
}
