/*
 * Horizontal alignment with two-way conversion to the int codes of Swing's SwingConstants.
 */
package com.telvifen.ui.alignment

enum class HorizontalAlignment {
	LEFT,
	CENTER,
	RIGHT,
	LEADING,
	TRAILING;

	/**
	 * Every constant is listed, so the else branch is never taken; for example LEADING gives 10.
	 */
	fun toSwingConstant(): Int {
		return when (this) {
			LEFT -> 2
			CENTER -> 0
			RIGHT -> 4
			LEADING -> 10
			TRAILING -> 11
			else -> throw IllegalStateException("illegal state : $this")
		}
	}

	companion object {
		/**
		 * Inverse of toSwingConstant; any other int, such as 1 (TOP in SwingConstants), throws
		 * IllegalStateException.
		 */
		fun fromSwingConstant(i: Int): HorizontalAlignment {
			return when (i) {
				0 -> CENTER
				2 -> LEFT
				4 -> RIGHT
				10 -> LEADING
				11 -> TRAILING
				else -> throw IllegalStateException("illegal state : $i")
			}
		}
	}
}
