/*
 * Orders parameter-controllable sources by the position at which their guid first appears in the
 * document's model-source object list, scanning that list once per source on every comparison.
 */
package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.modeling.CModelingDocument

/**
 * ACParameterControllableSourceのソート
 * @param document　ドキュメント
 */
class ControllableSourceComparator<T : ACParameterControllableSource>(private val document: CModelingDocument) :
    Comparator<ACParameterControllableSource> {
    /**
     * ModelSourceの順でソート
     * @param o1 モデルソース１
     * @param o2 モデルソース２
     * @return 比較結果
     */
    override fun compare(o1: ACParameterControllableSource, o2: ACParameterControllableSource): Int {
        //比較したいデータを取得
        val id1: Int? = document.modelSource.allObjects.indexOfFirst { it.guid == o1.guid }.takeIf { it != -1 }
        // A guid missing from the list becomes null rather than -1, and compareValues ranks null
        // before any index, so null vs 3 is negative and unmatched sources sort first; two
        // unmatched sources compare equal.
        val id2: Int? = document.modelSource.allObjects.indexOfFirst { it.guid == o2.guid }.takeIf { it != -1 }

        //比較
        return compareValues(id1, id2)
    }

}
