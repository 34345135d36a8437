package com.telvifen.cubism.doc.model.deformer.warp.grid

import com.telvifen.graphics3d.type.GRectF

/**
 * グリッドを作る要素（Bezier 点など）。グリッドの範囲はすべての要素の範囲の和になる。
 */
interface GridCell {
    /** この要素の範囲（範囲を持たないときは null） */
    val boundsRect: GRectF?
}
