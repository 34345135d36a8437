package com.telvifen.cubism.doc.model.deformer.warp

import com.telvifen.graphics3d.type.GVector2

/**
 * ワープデフォーマのローカル座標 (0..1, 0..1) の、範囲を調べる向き。
 *
 * [project] は点をこの向きに測った値で、[isOutOfRange] はその値が格子の端 [limit] を越えるとき
 * true（負の向きでは、0 を下回る点が正の値になる）。
 */
enum class WarpAxis(private val dirX: Float, private val dirY: Float, private val limit: Float) {
    X_PLUS(1f, 0f, 1f),
    /**
     * The limit of 0 with a negated axis makes project(v) = -x, which is positive only when x is
     * below 0.
     */
    X_MINUS(-1f, 0f, 0f),
    Y_PLUS(0f, 1f, 1f),
    Y_MINUS(0f, -1f, 0f);

    /** 点 [v] をこの向きに測った値 */
    fun project(v: GVector2): Float = v.x * dirX + v.y * dirY

    /** 点 [v] のこの向きの成分（[project] と同じ） */
    fun projectOnAxis(v: GVector2): Float = project(v)

    /** この向きに測った値 [value] が格子の範囲を越えるとき true */
    fun isOutOfRange(value: Float): Boolean = value > limit + EPSILON

    /** 動かす量に掛ける率 */
    fun scale(): Float = 1f

    private companion object {
        /**
         * This tolerance stops points that lie on the grid edge, within float error, from counting
         * as out of range.
         */
        const val EPSILON = 1.0e-4f
    }
}
