package com.telvifen.util

import com.telvifen.graphics3d.type.GRectF
import com.telvifen.type.CPoint

/**
 * 範囲と包含情報を取得できる
 */

interface Bounded {
    /**
     * 領域情報を取得します
     */
    val bounds: GRectF

    /**
     * 点が包含されるかを判定します
     */
    fun contains(point: CPoint): Boolean
}
