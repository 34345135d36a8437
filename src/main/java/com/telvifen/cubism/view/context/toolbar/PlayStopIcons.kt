package com.telvifen.cubism.view.context.toolbar

import com.telvifen.cubism.view.context.guiEntity.ButtonIcons

/**
 * Normal shows Stop and selected shows Play, so the icon names the opposite action.
 */
val PlayStopIcons = {
	ButtonIcons(
		normal = ModelingToolbar.icons.loadImage("Stop_24x24_Default"),
		disabled = ModelingToolbar.icons.loadImage("Play_24x24_Disabled"),
		selected = ModelingToolbar.icons.loadImage("Play_24x24_Default"))
}
