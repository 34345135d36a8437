/*
 * Stores a copied parameter set and the selected objects' GUIDs taken from an action context, and
 * later checks whether a context still matches them. create reads both values from the context's
 * selection and parameter owner. isApplicableTo reads the same two values again and compares them
 * with the stored ones.
 */
package unnamed

import com.telvifen.cubism.doc.model.param.CParameterSet
import com.telvifen.cubism.view.context.actionManager.ActionContext2
import com.telvifen.type.Guid

/**
 * 表面とパラメータグループの関連情報
 * @param parameterSet 選択したパラメータ
 * @param targetObjectGuids パラメータバインド対象表面
 */
class ParameterBinding(
    private val parameterSet: CParameterSet,
    private val targetObjectGuids: List<Guid>
) {
    fun getParameterSet(): CParameterSet {
        return parameterSet
    }

    /**
     * アクションコンテキストで利用可能かどうかのチェック処理
     * @return 使えるならtrue
     */
    fun isApplicableTo(g: ActionContext2): Boolean {
        // Without a selection list the binding never applies.
        val selectedObjects = g.selectedObjects()
            ?: return false

        val selectedObjectGuidSet = selectedObjects.map { it.guid }

        var result = true
        // This is a subset test: the current selection may be smaller than the stored targets, and
        // an empty selection passes.
        result = result && containsAllGuids(selectedObjectGuidSet)

        // 操作対象のオブジェクト群をぶらさげているパラメータが異なる場合にはNG
        val i = g.parameterOwner()
        val nowParameterSet = i.parameterSet.deepCopy() as CParameterSet

        result = result && isSameParameterSet(nowParameterSet)

        return result
    }

    /**
     * すべてのguidがリスト内に含まれているかチェックする
     */
    private fun containsAllGuids(selectedObjectGuidSet: List<Guid>): Boolean {
        for (selectedObjectGuid in selectedObjectGuidSet) {
            // Each GUID is found by linear search, so cost grows with selection size times target
            // count.
            if (!targetObjectGuids.contains(selectedObjectGuid)) {
                return false
            }
        }
        return true
    }

    /**
     * @return parameterSetが一致しているか
     */
    fun isSameParameterSet(parameterSet: CParameterSet): Boolean {
        return this.parameterSet.equals(parameterSet)
    }

    companion object Factory {
        /**
         * アクションコンテキストをもとに生成する
         */
        fun create(g: ActionContext2): ParameterBinding? {
            // Returns null when the context has no selection list.
            val ObjectIndexSet = g.selectedObjects() ?: return null // リストが取れない場合

            val guidSet = ObjectIndexSet.map { it.guid }
            val i = g.parameterOwner()
            val parameterSet = i.parameterSet.deepCopy() as CParameterSet

            return ParameterBinding(parameterSet, guidSet)
        }
    }
}
