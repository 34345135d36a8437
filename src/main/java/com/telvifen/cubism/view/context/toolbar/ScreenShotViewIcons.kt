/*
 * Each invocation builds ButtonIcons holding only the screenshot-view normal and disabled images.
 */
package com.telvifen.cubism.view.context.toolbar

import com.telvifen.cubism.view.context.guiEntity.ButtonIcons

val ScreenShotViewIcons = {
	ButtonIcons(
		normal = ModelingToolbar.icons.loadImage("ScreenShotView_24x24_Default"),
		disabled = ModelingToolbar.icons.loadImage("ScreenShotView_24x24_Disabled"))
}
