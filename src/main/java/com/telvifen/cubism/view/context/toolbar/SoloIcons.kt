/*
 * Builds ButtonIcons for the solo button from its normal and disabled images.
 */
package com.telvifen.cubism.view.context.toolbar

import com.telvifen.cubism.view.context.guiEntity.ButtonIcons

val SoloIcons = {
	ButtonIcons(
		normal = ModelingToolbar.icons.loadImage("Solo_40x24_Default"),
		disabled = ModelingToolbar.icons.loadImage("Solo_40x24_Disabled"))
}
