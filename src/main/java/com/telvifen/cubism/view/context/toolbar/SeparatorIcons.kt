/*
 * Loads the separator image straight from the resource bundle on each call, sharing it for normal
 * and disabled.
 */
package com.telvifen.cubism.view.context.toolbar

import com.telvifen.cubism.view.context.guiEntity.ButtonIcons
import com.telvifen.graphics.CWritableImage
import res.Cubism3_Res

val SeparatorIcons = {
	val image = CWritableImage.create(Cubism3_Res.instance.loadResource("image/viewport/Separator_8x24.scale-200.png"))
	ButtonIcons(normal = image, disabled = image)
}
