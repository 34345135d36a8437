/*
 * Reorders the parameter groups of a target model so that entries mapped to the source model
 * follow the source's order, and records the change as one GroupUndo. The factory builds the
 * sorter from two models and source-to-target guid maps. The constructor inverts those maps so
 * that each target guid can be looked back up to its source guid. createSortUndo then walks the
 * target's groups, and sortGroup gives each child a sort key: entries not accepted by
 * isSortableTargetGuid keep their current index, while mapped entries are placed after them in the
 * order of their source index.
 */
package com.telvifen.cubism.doc.modeling.ui.template.merge

import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.param.group.CParameterGroup
import com.telvifen.cubism.doc.modeling.ui.template.meshBake.TemplateEditContext
import com.telvifen.type.CParameterGroupEntryGuid
import com.telvifen.type.CParameterGroupGuid
import com.telvifen.type.CParameterGuid
import com.telvifen.undo.ACUndoable
import com.telvifen.undo.GroupUndo
import com.telvifen.undo.SimpleUndo
import com.telvifen.util.log.AppLogger

/**
 * テンプレートの順序をモデルの順序に近づけるための sorter
 */
class ParameterSorter private constructor(
    private val source : CModelSource,
    private val target : CModelSource,
    sourceToTargetMapOfParameterGuids: Map<CParameterGuid, CParameterGuid>,
    sourceToTargetMapOfParameterGroupGuids: Map<CParameterGroupGuid, CParameterGroupGuid>,
    // sort を行う対象の parameterGroupEntry が sort を行う階層に含まれているかを判定するためのもの
    private val isSortableTargetGuid : (CParameterGroupEntryGuid) -> Boolean,
) {

    /**
     * Builds sorters either from an editing context or from explicit models and maps.
     */
    companion object ParameterSorterFactory {
        fun createFromEditor(editContext : TemplateEditContext) : ParameterSorter? {
            return create(
                editContext.sourceModel.modelSource,
                editContext.targetModel.modelSource,
                editContext.sourceToTargetMapOfParameterGuids,
                editContext.sourceToTargetMapOfParameterGroupGuids
            ) {
                // The editor path treats every entry guid as sortable.
                true
            }
        }

        // 生成に失敗した場合はログを出して null を返す
        fun create(
            source : CModelSource,
            target: CModelSource,
            sourceToTargetMapOfParameterGuids: Map<CParameterGuid, CParameterGuid>,
            sourceToTargetMapOfParameterGroupGuids: Map<CParameterGroupGuid, CParameterGroupGuid>,
            // sort を行う対象の parameterGroupEntry が sort を行う階層に含まれているかを判定するためのもの
            isSortableTargetGuid : (CParameterGroupEntryGuid) -> Boolean
        ): ParameterSorter? {
            // Any throwable from construction is logged and turned into null, including
            // AssertionError from the init checks when JVM assertions are on.
            return try {
                ParameterSorter(
                    source,
                    target,
                    sourceToTargetMapOfParameterGuids,
                    sourceToTargetMapOfParameterGroupGuids,
                    isSortableTargetGuid
                )
            } catch (e : Throwable) {
                AppLogger.logError("failed to sort parameters")
                null
            }
        }

        // 親グループ内での index を返す。見つからない場合は -1
        private fun indexIn(entryGuid: CParameterGroupEntryGuid, model: CModelSource): Int {
            // Entry guids of any other kind get -1.
            return when (entryGuid) {
                is CParameterGuid -> indexOfParameter(entryGuid, model)
                is CParameterGroupGuid -> indexOfParameterGroup(entryGuid, model)
                else -> -1
            }
        }

        private fun indexOfParameter(parameterGuid: CParameterGuid, model: CModelSource): Int {
            val parameterSource = model.parameterSourceSet[parameterGuid] ?: return -1
            val parentGroup = model.parameterGroupSet[parameterSource.parentGroupGuid] ?: return -1
            // Gives -1 when the parameter is missing from its parent's children, the same as a
            // missing parameter or parent.
            return parentGroup.children.indexOf(parameterSource)
        }

        private fun indexOfParameterGroup(groupGuid: CParameterGroupGuid, model: CModelSource): Int {
            val parameterGroup = model.parameterGroupSet[groupGuid] ?: return -1
            val parentGroup = parameterGroup.parentGroup ?: return -1
            return parentGroup.children.indexOf(parameterGroup)
        }
    }

    // Map を逆にしたものを持っておく
    private val targetParameterGuids : Map<CParameterGuid, CParameterGuid> = sourceToTargetMapOfParameterGuids.invertMap()
    private val targetParameterGroupGuids : Map<CParameterGroupGuid, CParameterGroupGuid> = sourceToTargetMapOfParameterGroupGuids.invertMap()

    /**
     * These checks run only with JVM assertions enabled, and each mapped guid has to exist in its
     * own model.
     */
    init {
        sourceToTargetMapOfParameterGuids.forEach { (sourceParamGuid, targetParamGuid) ->
            assert(source.parameterSourceSet[sourceParamGuid] != null)
            assert(target.parameterSourceSet[targetParamGuid] != null)
        }
        sourceToTargetMapOfParameterGroupGuids.forEach { (sourceGroupGuid, targetGroupGuid) ->
            assert(source.parameterGroupSet[sourceGroupGuid] != null)
            assert(target.parameterGroupSet[targetGroupGuid] != null)
        }
    }

    // 順序をソースモデルに近づけた undo を返す
    fun createSortUndo(): ACUndoable {
        val undo = GroupUndo("sortTargetParameterGroupEntries")
        // Post-order traversal sorts every child group before the group that contains it.
        target.rootParameterGroup.traverseByPostOrder { parameterGroup ->
            sortGroup(parameterGroup, undo)
        }
        return undo
    }

    private fun sortGroup(parameterGroup: CParameterGroup, undo: GroupUndo) {
        // A copy of the guids is taken before sortBy reorders the group, so the original indexes
        // stay available for the keys.
        val childGuids: List<CParameterGroupEntryGuid> = parameterGroup.childGuids.toList()
        // sort 対象の要素を持っていない場合には return する
        if (childGuids.count(isSortableTargetGuid) == 0) {
            return
        }

        // undo を設定
        undo += SimpleUndo("SimpleUndo(${parameterGroup.guid})", parameterGroup)

        // sort する前に sort で利用する値を保持しておく
        val childCount = childGuids.size
        // Example: children [A, B, C], where A is not sortable and gets key 0, B maps to source
        // index 2 and gets 3+2=5, and C maps to source index 0 and gets 3; the order becomes A, C,
        // B. A sortable child with no mapping gets childCount-1.
        parameterGroup.sortBy { targetEntryGuid ->
            // modifiableTarget でない場合には今の順序を保つためもともとの index を、
            // modifiableTarget の場合には対応する source の順序に近づける
            if (!isSortableTargetGuid(targetEntryGuid)) {
                childGuids.indexOf(targetEntryGuid)
            } else {
                // 縄張りを作っておけば必ず sort 対象が subsequent に位置する
                childCount + (resolveTargetGuid(targetEntryGuid)?.let { indexIn(it, source) } ?: -1)
            }
        }
    }

    // sort を行う場合、テンプレートの Guid から元モデルの Guid を resolve する必要がある
    private fun resolveTargetGuid(targetEntryGuid: CParameterGroupEntryGuid) : CParameterGroupEntryGuid? {
        // Looks up the source guid for a target guid through the inverted maps, giving null when
        // there is no mapping.
        return when (targetEntryGuid) {
            is CParameterGuid -> targetParameterGuids[targetEntryGuid]
            is CParameterGroupGuid -> targetParameterGroupGuids[targetEntryGuid]
            else -> {
                AppLogger.logError("Not implemented: ${targetEntryGuid.debugNo}")
                null
            }
        }
    }

    /**
     * [Map]を逆にする
     *
     * @param K : 逆にすると値になる Key の型
     * @param V : 逆にすると Key になる Value の型
     */
    private fun <K, V> Map<K, V>.invertMap() = entries.associate { (k, v) -> v to k }
}
