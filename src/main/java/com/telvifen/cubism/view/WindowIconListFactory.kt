/*
 * Loads the window icon at several sizes as AWT images: the 16x16 icon at five display scale
 * variants from 100 to 200 percent, plus versions at 48, 64, 128 and 256 pixels, for callers that
 * pick a size from the list.
 */
package com.telvifen.cubism.view

import com.telvifen.graphics.CImage
import res.Cubism3_Res
import java.awt.Image

internal object WindowIconListFactory : () -> List<Image?> {
    override operator fun invoke(): List<Image?> {
        // Each call reloads all nine resources through the same lookup and conversion, in this
        // fixed order with the smallest scale first; the list type allows null entries.
        val iconList = listOf(
                CImage.fromUrl(Cubism3_Res.loadResource("image/window/Cubism5-Editor_16x16.scale-100.png")).jImage,
                CImage.fromUrl(Cubism3_Res.loadResource("image/window/Cubism5-Editor_16x16.scale-125.png")).jImage,
                CImage.fromUrl(Cubism3_Res.loadResource("image/window/Cubism5-Editor_16x16.scale-150.png")).jImage,
                CImage.fromUrl(Cubism3_Res.loadResource("image/window/Cubism5-Editor_16x16.scale-175.png")).jImage,
                CImage.fromUrl(Cubism3_Res.loadResource("image/window/Cubism5-Editor_16x16.scale-200.png")).jImage,
                CImage.fromUrl(Cubism3_Res.loadResource("image/window/Cubism5_48.png")).jImage,
                CImage.fromUrl(Cubism3_Res.loadResource("image/window/Cubism5_64.png")).jImage,
                CImage.fromUrl(Cubism3_Res.loadResource("image/window/Cubism5_128.png")).jImage,
                CImage.fromUrl(Cubism3_Res.loadResource("image/window/Cubism5_256.png")).jImage
        )

        return iconList
    }
}
