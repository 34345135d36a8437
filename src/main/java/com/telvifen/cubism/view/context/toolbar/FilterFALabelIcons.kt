/*
 * Builds FALabel filter ButtonIcons: the Off image for normal, the plain image for selected, plus
 * disabled.
 */
package com.telvifen.cubism.view.context.toolbar

import com.telvifen.cubism.view.context.guiEntity.ButtonIcons

val FilterFALabelIcons = {
	ButtonIcons(
		normal = ModelingToolbar.icons.loadImage("FilterFALabelOff_40x24_Default"),
		disabled = ModelingToolbar.icons.loadImage("FilterFALabel_40x24_Disabled"),
		selected = ModelingToolbar.icons.loadImage("FilterFALabel_40x24_Default"))
}
