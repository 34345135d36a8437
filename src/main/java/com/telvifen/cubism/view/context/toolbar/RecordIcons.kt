/*
 * Builds ButtonIcons for recording: selected shows a record-stop image and pressed a colored
 * record image, beside normal and disabled.
 */
package com.telvifen.cubism.view.context.toolbar

import com.telvifen.cubism.view.context.guiEntity.ButtonIcons

val RecordIcons = {
	ButtonIcons(
		normal = ModelingToolbar.icons.loadImage("Record_24x24_Default"),
		disabled = ModelingToolbar.icons.loadImage("Record_24x24_Disabled"),
		selected = ModelingToolbar.icons.loadImage("RecordStop-Colored_24x24_Default"),
		pressed = ModelingToolbar.icons.loadImage("Record-Colored_24x24_Default"))
}
