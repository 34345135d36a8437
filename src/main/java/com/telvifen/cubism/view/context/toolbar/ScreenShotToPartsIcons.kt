/*
 * Each call builds ButtonIcons from the screenshot-to-parts-view normal and disabled images, with
 * no selected state.
 */
package com.telvifen.cubism.view.context.toolbar

import com.telvifen.cubism.view.context.guiEntity.ButtonIcons

val ScreenShotToPartsIcons = {
	ButtonIcons(
		normal = ModelingToolbar.icons.loadImage("ScreenShotToPartsView_24x24_Default"),
		disabled = ModelingToolbar.icons.loadImage("ScreenShotToPartsView_24x24_Disabled"))
}
