/*
 * Vertical positions with a baseline slot declared between CENTER and BOTTOM.
 */
package com.telvifen.ui.alignment

enum class BaselineVerticalPosition {
	TOP,
	CENTER,
	BASELINE,
	BOTTOM;

	companion object
}
