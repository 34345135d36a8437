/*
 * Builds glue filter ButtonIcons: the Off image when normal, the active image when selected, plus
 * disabled.
 */
package com.telvifen.cubism.view.context.toolbar

import com.telvifen.cubism.view.context.guiEntity.ButtonIcons

val FilterGlueIcons = {
	ButtonIcons(
		normal = ModelingToolbar.icons.loadImage("FilterGlueOff-Colored_40x24_Default"),
		disabled = ModelingToolbar.icons.loadImage("FilterGlue-Colored_40x24_Disabled"),
		selected = ModelingToolbar.icons.loadImage("FilterGlue-Colored_40x24_Default"))
}
