/*
 * Identifies a text drawing by string, font, colour, sorting layer, order in layer, parent entity
 * and transform. As a data class, all seven properties take part in equality and hashing. The
 * factory builds its shared key lazily on the first call and then overwrites it on every call, so
 * lookups allocate once. copy() gives an independent key that can be stored.
 */
package com.telvifen.graphics3d.colormesh

import com.telvifen.graphics3d.component.GTransform
import com.telvifen.graphics3d.component.sorting.SortingLayer
import com.telvifen.graphics3d.entity.GEntity
import com.telvifen.type.CColor
import com.telvifen.type.CFont

/**
 * 文字列の描画（[TextItem]）を共有するためのキー。文字列・フォント・色が同じなら同じ画像を使う。
 */
data class TextKey(
    var text: String,
    var font: CFont,
    var color: CColor,
    var sortingLayer: SortingLayer,
    var orderInLayer: Int,
    var parentEntity: GEntity?,
    var transform: GTransform
) : DrawKey {

    /**
     * The returned instance is new, so rewrites of the factory's shared key do not reach it.
     */
    override fun copy(): TextKey = copy(text, font, color, sortingLayer, orderInLayer, parentEntity, transform)

    /**
     * 検索用のキーを一つ使い回して作る。返したキーは次の呼び出しで書き換わる。
     */
    class Factory {
        private var shared: TextKey? = null

        fun copyWith(
            text: String, font: CFont, color: CColor,
            sortingLayer: SortingLayer, orderInLayer: Int, parent: GEntity?, transform: GTransform
        ): TextKey {
            // On the first call the key is built from the arguments, and the apply below only
            // reassigns the same values.
            val key = shared ?: TextKey(text, font, color, sortingLayer, orderInLayer, parent, transform).also { shared = it }
            return key.apply {
                this.text = text
                this.font = font
                this.color = color
                this.sortingLayer = sortingLayer
                this.orderInLayer = orderInLayer
                this.parentEntity = parent
                this.transform = transform
            }
        }
    }

    companion object {
        val factory = Factory()
    }
}
