/*
 * Plain left, center and right positions with no Swing code conversion.
 */
package com.telvifen.ui.alignment

enum class HorizontalPosition {
	LEFT,
	CENTER,
	RIGHT;

	companion object
}
