/*
 * Lambda building ButtonIcons with only the screenshot normal and disabled images, on each
 * invocation.
 */
package com.telvifen.cubism.view.context.toolbar

import com.telvifen.cubism.view.context.guiEntity.ButtonIcons

val ScreenShotIcons = {
	ButtonIcons(
		normal = ModelingToolbar.icons.loadImage("ScreenShot_24x24_Default"),
		disabled = ModelingToolbar.icons.loadImage("ScreenShot_24x24_Disabled"))
}
