/*
 * Flattens a layered image into one composite bitmap of its visible layers, wraps that in a 2D
 * texture, and returns an image entity. The texture and the entity are both named after the
 * layered image.
 */
package com.telvifen.cubism.doc.model.texture

import com.telvifen.cubism.doc.resources.CLayeredImage
import com.telvifen.graphics.CImageResource
import com.telvifen.graphics3d.geometry.GImageEntity
import com.telvifen.graphics3d.texture.GTexture2D

/**
 * レイヤー画像を、表示されているレイヤーを重ねた一枚の絵にする。
 */
object ImageEntityFactory {
    fun create(image: CLayeredImage): GImageEntity {
        val texture = GTexture2D(CImageResource(image.createCompositeImage(), image.name, true))
        texture.name = image.name
        return GImageEntity(image.name, texture)
    }
}
