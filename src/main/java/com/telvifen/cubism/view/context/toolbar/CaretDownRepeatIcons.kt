/*
 * Each call yields ButtonIcons with caret-down normal and disabled images, and no selected image.
 */
package com.telvifen.cubism.view.context.toolbar

import com.telvifen.cubism.view.context.guiEntity.ButtonIcons

val CaretDownRepeatIcons = {
	ButtonIcons(
		normal = ModelingToolbar.icons.loadImage("ThinCaretDown_16x24_Default"),
		disabled = ModelingToolbar.icons.loadImage("ThinCaretDown_16x24_Disabled"))
}
