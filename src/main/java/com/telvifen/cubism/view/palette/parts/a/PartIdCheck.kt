/*
 * A no-argument predicate that asks PartIdUtil whether the captured ID list has conflicts.
 */
package com.telvifen.cubism.view.palette.parts.a

/**
 * IDの衝突チェック.
 */
internal class PartIdCheck(private val ids: ArrayList<Any?>):() -> Boolean {

    override fun invoke(): Boolean {
        // 衝突していないかを確認.
        return PartIdUtil.hasConflicts(ids)
    }
}
