/*
 * Builds ButtonIcons for the art-mesh filter: normal shows the Off image, selected the active
 * image, plus a disabled image.
 */
package com.telvifen.cubism.view.context.toolbar

import com.telvifen.cubism.view.context.guiEntity.ButtonIcons

val FilterArtMeshIcons = {
	ButtonIcons(
		normal = ModelingToolbar.icons.loadImage("FilterArtMeshOff-Colored_40x24_Default"),
		disabled = ModelingToolbar.icons.loadImage("FilterArtMesh-Colored_40x24_Disabled"),
		selected = ModelingToolbar.icons.loadImage("FilterArtMesh-Colored_40x24_Default"))
}
