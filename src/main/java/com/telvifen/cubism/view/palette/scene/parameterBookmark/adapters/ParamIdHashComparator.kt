package com.telvifen.cubism.view.palette.scene.parameterBookmark.adapters

import com.telvifen.cubism.doc.model.id.CParameterId

/**
 * パラメータ ID のハッシュ値を順序付ける．
 */
class ParamIdHashComparator<T> : Comparator<Any?> {
    /**
     * @param right 比較元
     * @param left 比較先
     */
    override fun compare(right: Any?, left: Any?): Int {
        // Both arguments must be CParameterId; anything else, including null, throws
        // ClassCastException.
        val rCasted = right as CParameterId
        val lCasted = left as CParameterId
        // Orders only by hash value, so distinct IDs with equal hashes compare as 0.
        return compareValues(rCasted.hashCode(), lCasted.hashCode())
    }
}
