/*
 * Identifies a single-colour quad by colour, sorting layer, order in layer, parent entity and
 * transform. Being a data class, all five properties take part in equals and hashCode. Lookups go
 * through the companion factory, which overwrites one shared key instead of allocating, and copy()
 * turns that key into an independent one that can be kept.
 */
package com.telvifen.graphics3d.colormesh

import com.telvifen.graphics3d.component.GTransform
import com.telvifen.graphics3d.component.sorting.SortingLayer
import com.telvifen.graphics3d.entity.GEntity
import com.telvifen.type.CColor

/**
 * 単色の四角形を共有するための [QuadDrawer] のキー。
 */
data class QuadKey(
    var color: CColor,
    var sortingLayer: SortingLayer,
    var orderInLayer: Int,
    var parentEntity: GEntity?,
    var transform: GTransform
) : DrawKey {

    /**
     * The generated copy with the current values returns a new instance, which later factory calls
     * leave untouched.
     */
    override fun copy(): QuadKey = copy(color, sortingLayer, orderInLayer, parentEntity, transform)

    /**
     * 検索用のキーを一つ使い回して作る。返したキーは次の呼び出しで書き換わる。
     */
    class Factory {
        // Because equality and hash come from these mutable fields, this instance must not be
        // stored in a hashed collection, since its next rewrite would change its hash.
        private val shared = QuadKey(CColor.defaultColor(), SortingLayer.Default, 0, null, GTransform.defaultTransform())

        fun copyWith(color: CColor, sortingLayer: SortingLayer, orderInLayer: Int, parent: GEntity?, transform: GTransform): QuadKey =
            shared.apply {
                this.color = color
                this.sortingLayer = sortingLayer
                this.orderInLayer = orderInLayer
                this.parentEntity = parent
                this.transform = transform
            }
    }

    companion object {
        val factory = Factory()
    }
}
