/*
 * Process-wide map from an (alias guid, outer index) pair to a render target number. Both methods
 * are synchronized on the object.
 */
package com.telvifen.cubism.doc.model.alias

import com.telvifen.type.CAliasGuid

/**
 * エイリアスが参照先を描き込むレンダーターゲットの番号を割り当てる。エイリアスと、その外側の
 * レンダーターゲットの番号の組ごとに一つの番号（1 から）を割り当て、同じ組には同じ番号を返す。
 */
object AliasRenderTargets {
    /**
     * A new key gets size + 1, so numbers run 1, 2, 3 in first-request order. After clear,
     * numbering starts again at 1.
     */
    private val indices = HashMap<Pair<CAliasGuid, Int?>, Int>()

    /** [alias] が、レンダーターゲット [outerIndex]（null は通常の描画）の中で描くときの番号 */
    @Synchronized
    fun obtainIndex(alias: CAlias, outerIndex: Int?): Int =
        indices.getOrPut(Pair(alias.guid, outerIndex)) { indices.size + 1 }

    /** 割り当てを忘れる */
    @Synchronized
    fun clear() {
        indices.clear()
    }
}
