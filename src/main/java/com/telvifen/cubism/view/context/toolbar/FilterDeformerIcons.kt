/*
 * Builds ButtonIcons for the deformer filter; the Off image is normal, the active image is
 * selected, plus a disabled one.
 */
package com.telvifen.cubism.view.context.toolbar

import com.telvifen.cubism.view.context.guiEntity.ButtonIcons

val FilterDeformerIcons = {
	ButtonIcons(
		normal = ModelingToolbar.icons.loadImage("FilterDeformerOff-Colored_40x24_Default"),
		disabled = ModelingToolbar.icons.loadImage("FilterDeformer-Colored_40x24_Disabled"),
		selected = ModelingToolbar.icons.loadImage("FilterDeformer-Colored_40x24_Default"))
}
