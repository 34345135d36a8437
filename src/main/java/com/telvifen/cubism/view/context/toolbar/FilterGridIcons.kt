/*
 * Builds grid filter ButtonIcons, pairing the Off image for normal with the active one for
 * selected.
 */
package com.telvifen.cubism.view.context.toolbar

import com.telvifen.cubism.view.context.guiEntity.ButtonIcons

val FilterGridIcons = {
	ButtonIcons(
		normal = ModelingToolbar.icons.loadImage("FilterGridOff_40x24_Default"),
		disabled = ModelingToolbar.icons.loadImage("FilterGrid_40x24_Disabled"),
		selected = ModelingToolbar.icons.loadImage("FilterGrid_40x24_Default"))
}
