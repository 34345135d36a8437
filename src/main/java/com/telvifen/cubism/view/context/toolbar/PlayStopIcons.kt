package com.telvifen.cubism.view.context.toolbar

import com.telvifen.cubism.view.context.guiEntity.ButtonIcons

/**
 * Normal shows Play and selected (playing) shows Stop, so the icon names the action a click takes.
 */
val PlayStopIcons = {
	ButtonIcons(
		normal = ModelingToolbar.icons.loadImage("Play_24x24_Default"),
		disabled = ModelingToolbar.icons.loadImage("Play_24x24_Disabled"),
		selected = ModelingToolbar.icons.loadImage("Stop_24x24_Default"))
}
