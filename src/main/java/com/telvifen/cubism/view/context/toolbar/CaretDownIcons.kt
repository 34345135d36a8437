/*
 * Each invocation builds a ButtonIcons holding the thin caret-down default and disabled images.
 */
package com.telvifen.cubism.view.context.toolbar

import com.telvifen.cubism.view.context.guiEntity.ButtonIcons

val CaretDownIcons = {
	ButtonIcons(
		normal = ModelingToolbar.icons.loadImage("ThinCaretDown_16x24_Default"),
		disabled = ModelingToolbar.icons.loadImage("ThinCaretDown_16x24_Disabled"))
}
