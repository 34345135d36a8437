/*
 * Mutable data-class key holding a line's color, width, sorting layer, order, optional parent
 * entity and transform; obtain reuses one companion instance.
 */
package com.telvifen.graphics3d.colormesh

import com.telvifen.graphics3d.component.GTransform
import com.telvifen.graphics3d.component.sorting.SortingLayer
import com.telvifen.graphics3d.entity.GEntity
import com.telvifen.type.CColor

data class LineDrawerKey(
    var lineColor: CColor,
    var lineWidth: Float,
    var sortingLayer: SortingLayer,
    var orderInLayer: Int,
    var parentEntity: GEntity?,
    var transform: GTransform,
) : DrawKey {

    /**
     * Calls the generated data-class copy with current values, giving a separate snapshot that
     * later obtain calls cannot overwrite.
     */
    override fun copy(): LineDrawerKey = copy(lineColor, lineWidth,sortingLayer,orderInLayer,parentEntity,transform)

    companion object {
        // Its starting values last only until the first obtain call.
        private val defaultKey = LineDrawerKey(
            CColor.defaultLineColor(),
            1f,
            SortingLayer.Default,
            0,
            null,
            GTransform.defaultTransform()
        )

        // Fills and returns one shared instance; callers copy it to keep the values.
        fun obtain(
            color: CColor,
            width: Float,
            sortingLayer: SortingLayer,
            orderInLayer: Int,
            parentEntity: GEntity?,
            transform: GTransform
        ) = defaultKey.apply {
            // Every field is overwritten, so no value from an earlier call survives in the shared
            // instance.
            this.lineColor = color
            this.lineWidth = width
            this.sortingLayer = sortingLayer
            this.orderInLayer = orderInLayer
            this.parentEntity = parentEntity
            this.transform = transform
        }
    }
}
