/*
 * Pairs each destination art mesh GUID with the template GUID to merge into it. createPairs turns
 * a destination-to-template map into one pair per entry, in the map's iteration order.
 */
package com.telvifen.cubism.doc.modeling.ui.template.pair

import com.telvifen.type.CDrawableGuid

/**
 * マージするアートメッシュとテンプレートのGUIDペア
 */
data class SimpleTemplatePair(
        val destinationGuid: CDrawableGuid,
        val templateGuid: CDrawableGuid
) {
    companion object {
        /**
         * 全マージするアートメッシュとテンプレートペアを作成
         * @param pairMap <マージするアートメッシュGUID, テンプレートGUID>
         */
        fun createPairs(pairMap: Map<CDrawableGuid, CDrawableGuid>): List<SimpleTemplatePair> =
                pairMap.entries.map { SimpleTemplatePair(it.key, it.value) }
    }
}
