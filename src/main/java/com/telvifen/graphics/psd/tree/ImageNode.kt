/*
 * Builds its Layer once, at construction, from the image. The layer takes the rectangle's size,
 * the given blend mode and the rectangle's x and y as its position, so LayerTreeBuilder can add it
 * unchanged.
 */
package com.telvifen.graphics.psd.tree

import com.telvifen.graphics.CWritableImage
import com.telvifen.graphics.psd.layer.BlendMode
import com.telvifen.graphics.psd.layer.ChannelImageData
import com.telvifen.graphics.psd.layer.Layer
import com.telvifen.type.CRect

class ImageNode(name: String,
                private val image: CWritableImage,
                private val rect: CRect,
                private val blendMode: BlendMode): LayerNode(name) {
    val layer: Layer
    init {
        // 左上 0,0だから 座標はそのまま
        layer = Layer(name, rect.width, rect.height, 4, ChannelImageData(image.jBufferedImage, 4))
        layer.setBlendMode(blendMode)
        layer.setPosition(rect.x, rect.y)
    }
}
