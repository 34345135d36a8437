/*
 * Holds the parameters for a line drawn in two alternating colors, and implements DrawKey so that
 * copy() returns a separate instance. The companion keeps one private instance that updateDefault
 * overwrites field by field and returns, so every call hands back the same object. A caller that
 * keeps a key across calls must copy() it first, or the next updateDefault call will change it.
 */
package com.telvifen.graphics3d.colormesh

import com.telvifen.graphics3d.component.GTransform
import com.telvifen.graphics3d.component.sorting.SortingLayer
import com.telvifen.graphics3d.entity.GEntity
import com.telvifen.type.CColor

/**
 * 2つの異なる色を使用する色付きラインのキー
 */
data class LineStippleDrawerKey(
    var lineColor: CColor,
    var lineColor2: CColor,
    var lineWidth: Float,
    var stippleRepeatLength: Float,
    var stippleColor1Length: Float,
    var sortingLayer: SortingLayer,
    var orderInLayer: Int,
    var parentEntity: GEntity?,
    var transform: GTransform
) : DrawKey {

    /**
     * Calling the generated data-class copy with every current field value gives a new key with
     * equal fields; the CColor, GEntity and GTransform objects are shared, not duplicated.
     */
    override fun copy(): LineStippleDrawerKey =
        copy(lineColor, lineColor2, lineWidth, stippleRepeatLength, stippleColor1Length, sortingLayer, orderInLayer, parentEntity, transform)

    companion object {
        // updateDefault assigns all nine fields before returning this object, so these starting
        // values are never handed out by the shown code.
        private val DEFAULT: LineStippleDrawerKey =
            LineStippleDrawerKey(
                CColor.defaultLineColor(),
                CColor.defaultStippleColor(),
                1.0f,
                4f,
                3f,
                SortingLayer.DEFAULT,
                0,
                null,
                GTransform.defaultTransform()
            )

        // Overwrites the shared default instance and returns it.
        fun updateDefault(
            color: CColor,
            color2: CColor,
            lineWidth: Float,
            stippleRepeatLength: Float,
            stippleColor1Length: Float,
            sortingLayer: SortingLayer,
            orderInLayer: Int,
            entity: GEntity?,
            transform: GTransform
        ): LineStippleDrawerKey {
            DEFAULT.lineColor = color
            DEFAULT.lineColor2 = color2
            DEFAULT.lineWidth = lineWidth
            DEFAULT.stippleRepeatLength = stippleRepeatLength
            DEFAULT.stippleColor1Length = stippleColor1Length
            DEFAULT.sortingLayer = sortingLayer
            DEFAULT.orderInLayer = orderInLayer
            DEFAULT.parentEntity = entity
            DEFAULT.transform = transform
            // The returned reference is identical on every call; only its field values change.
            return DEFAULT
        }
    }
}
