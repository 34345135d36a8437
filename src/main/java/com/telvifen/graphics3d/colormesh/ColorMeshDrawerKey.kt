/*
 * Describes the draw state (fill color, sorting layer, order in layer, parent entity and
 * transform) that picks a pooled draw item; as a data class, its equality and hash cover all five
 * fields. obtain fills in and returns one shared mutable instance, so a caller must copy the key
 * before keeping it.
 */
package com.telvifen.graphics3d.colormesh

import com.telvifen.graphics3d.component.GTransform
import com.telvifen.graphics3d.component.sorting.SortingLayer
import com.telvifen.graphics3d.entity.GEntity
import com.telvifen.type.CColor

data class ColorMeshDrawerKey(
        var fillColor: CColor,
        var sortingLayer: SortingLayer,
        var orderInLayer: Int,
        var parentEntity: GEntity?,
        var transform: GTransform
) : DrawKey {

    override fun copy(): ColorMeshDrawerKey {
        return ColorMeshDrawerKey(fillColor, sortingLayer, orderInLayer, parentEntity, transform)
    }

    companion object {
        /**
         * Every obtain call reuses this one instance, so a key it returned changes on the next
         * call.
         */
        private val defaultKey = ColorMeshDrawerKey(CColor.defaultColor(), SortingLayer.Default, 0, null, GTransform.createDefault())
        fun obtain(fillColor: CColor,
                   sortingLayer: SortingLayer,
                   orderInLayer: Int,
                   parent: GEntity?,
                   transform: GTransform): ColorMeshDrawerKey {

            defaultKey.fillColor = fillColor
            defaultKey.sortingLayer = sortingLayer
            defaultKey.orderInLayer = orderInLayer
            defaultKey.parentEntity = parent
            defaultKey.transform = transform

            return defaultKey
        }
    }
}
