/*
 * Two orientations, horizontal and vertical, with no conversion of their own.
 */
package com.telvifen.ui.alignment

enum class Orientation {
	HORIZONTAL,
	VERTICAL
}
