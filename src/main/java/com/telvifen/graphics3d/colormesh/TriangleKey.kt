package com.telvifen.graphics3d.colormesh

import com.telvifen.graphics3d.component.GTransform
import com.telvifen.graphics3d.component.sorting.SortingLayer
import com.telvifen.graphics3d.entity.GEntity
import com.telvifen.type.CColor

/**
 * 単色の三角形（[TriangleItem]）を共有するためのキーを作る。キーは塗りの色と描画の状態からなる
 * [ColorMeshDrawerKey]。
 */
object TriangleKey {
    /**
     * 検索用のキー（共有のインスタンスを書き換えて返す）
     */
    fun copyWith(color: CColor, sortingLayer: SortingLayer, orderInLayer: Int, parent: GEntity?, transform: GTransform): ColorMeshDrawerKey =
        ColorMeshDrawerKey.obtain(color, sortingLayer, orderInLayer, parent, transform)
}
