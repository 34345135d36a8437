/*
 * Pairs a vertical and a horizontal position into twelve alignment cells: TOP, CENTER and BOTTOM
 * rows plus a BASELINE row, each with LEFT, CENTER and RIGHT. Both parts are private with no
 * accessor here. The BASELINE row is declared last, while BaselineVerticalPosition puts BASELINE
 * before BOTTOM, so ordinals of the two enums do not follow the same row order.
 */
package com.telvifen.ui.alignment

enum class AlignmentPosition(
	private val vertical: BaselineVerticalPosition,
	private val horizontal: HorizontalPosition
) {
	TOP_LEFT(BaselineVerticalPosition.TOP, HorizontalPosition.LEFT),
	TOP_CENTER(BaselineVerticalPosition.TOP, HorizontalPosition.CENTER),
	TOP_RIGHT(BaselineVerticalPosition.TOP, HorizontalPosition.RIGHT),
	CENTER_LEFT(BaselineVerticalPosition.CENTER, HorizontalPosition.LEFT),
	CENTER(BaselineVerticalPosition.CENTER, HorizontalPosition.CENTER),
	CENTER_RIGHT(BaselineVerticalPosition.CENTER, HorizontalPosition.RIGHT),
	BOTTOM_LEFT(BaselineVerticalPosition.BOTTOM, HorizontalPosition.LEFT),
	BOTTOM_CENTER(BaselineVerticalPosition.BOTTOM, HorizontalPosition.CENTER),
	BOTTOM_RIGHT(BaselineVerticalPosition.BOTTOM, HorizontalPosition.RIGHT),
	BASELINE_LEFT(BaselineVerticalPosition.BASELINE, HorizontalPosition.LEFT),
	BASELINE_CENTER(BaselineVerticalPosition.BASELINE, HorizontalPosition.CENTER),
	BASELINE_RIGHT(BaselineVerticalPosition.BASELINE, HorizontalPosition.RIGHT)
}
