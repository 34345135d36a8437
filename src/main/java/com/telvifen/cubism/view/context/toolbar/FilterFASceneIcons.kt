/*
 * Builds FAScene filter ButtonIcons; normal uses the Off image and selected the active colored
 * image, alongside a disabled one.
 */
package com.telvifen.cubism.view.context.toolbar

import com.telvifen.cubism.view.context.guiEntity.ButtonIcons

val FilterFASceneIcons = {
	ButtonIcons(
		normal = ModelingToolbar.icons.loadImage("FilterFASceneOff-Colored_40x24_Default"),
		disabled = ModelingToolbar.icons.loadImage("FilterFAScene-Colored_40x24_Disabled"),
		selected = ModelingToolbar.icons.loadImage("FilterFAScene-Colored_40x24_Default"))
}
