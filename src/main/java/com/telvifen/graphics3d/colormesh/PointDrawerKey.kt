/*
 * Holds the color, size, sorting and parent settings that a PointDrawer applies in update, and
 * implements DrawKey with a copy() that returns a separate instance. The companion keeps one
 * private instance that updateDefault overwrites and returns. Each call therefore yields the same
 * object, and a key kept across calls must be copied first.
 */
package com.telvifen.graphics3d.colormesh

import com.telvifen.graphics3d.component.GTransform
import com.telvifen.graphics3d.component.sorting.SortingLayer
import com.telvifen.graphics3d.entity.GEntity
import com.telvifen.type.CColor

/**
 * 色のみの点を共有するための [PointDrawer] のキー。
 */
data class PointDrawerKey(
    var pointColor: CColor,
    var pointSize: Float,
    var sortingLayer: SortingLayer,
    var orderInLayer: Int,
    var parentEntity: GEntity?,
    var transform: GTransform
) : DrawKey {

    /**
     * A new key with equal fields; the color, entity and transform objects are shared with the
     * original.
     */
    override fun copy(): PointDrawerKey =
        copy(pointColor, pointSize, sortingLayer, orderInLayer, parentEntity, transform)

    companion object {
        // Every field is reassigned in updateDefault before this object is returned, so these
        // starting values are never handed out.
        private val DEFAULT = PointDrawerKey(
            pointColor = CColor.defaultPointColor(),
            pointSize = 1.0f,
            sortingLayer = SortingLayer.DEFAULT,
            orderInLayer = 0,
            parentEntity = null,
            transform = GTransform.defaultTransform()
        )

        // Overwrites the shared default instance and returns it.
        fun updateDefault(
            color: CColor,
            pointSize: Float,
            sortingLayer: SortingLayer,
            orderInLayer: Int,
            entity: GEntity?,
            transform: GTransform
        ): PointDrawerKey {
            DEFAULT.pointColor = color
            DEFAULT.pointSize = pointSize
            DEFAULT.sortingLayer = sortingLayer
            DEFAULT.orderInLayer = orderInLayer
            DEFAULT.parentEntity = entity
            DEFAULT.transform = transform
            // The same reference on every call, so earlier holders see these new values.
            return DEFAULT
        }
    }
}
