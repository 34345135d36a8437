/*
 * Builds polygon filter ButtonIcons: normal shows the Off image, selected the active colored
 * image, plus a disabled image.
 */
package com.telvifen.cubism.view.context.toolbar

import com.telvifen.cubism.view.context.guiEntity.ButtonIcons

val FilterPolygonIcons = {
	ButtonIcons(
		normal = ModelingToolbar.icons.loadImage("FilterPolygonOff-Colored_40x24_Default"),
		disabled = ModelingToolbar.icons.loadImage("FilterPolygon-Colored_40x24_Disabled"),
		selected = ModelingToolbar.icons.loadImage("FilterPolygon-Colored_40x24_Default"))
}
