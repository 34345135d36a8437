/*
 * Holds the six values that describe one image draw: image, base color, sorting layer, order in
 * layer, optional parent entity and transform.
 */
package com.telvifen.graphics3d.colormesh

import com.telvifen.graphics.CWritableImage
import com.telvifen.graphics3d.component.GTransform
import com.telvifen.graphics3d.component.sorting.SortingLayer
import com.telvifen.graphics3d.entity.GEntity
import com.telvifen.type.CColor

data class ImageDrawerKey(
    val image: CWritableImage,
    val baseColor: CColor,
    val sortingLayer: SortingLayer,
    val orderInLayer: Int,
    val parentEntity: GEntity?,
    val transform: GTransform) : DrawKey {

    companion object {
        private val defaultKey = ImageDrawerKey(
            CWritableImage.defaultImage(),
            CColor.defaultBaseColor(),
            SortingLayer.Default,
            0,
            null,
            GTransform.defaultTransform()
        )
    }

    /**
     * Calls the generated data-class copy with every current value, giving a new equal instance
     * that shares the same property objects.
     */
    override fun copy(): ImageDrawerKey = copy(image, baseColor, sortingLayer, orderInLayer, parentEntity,transform)
}
