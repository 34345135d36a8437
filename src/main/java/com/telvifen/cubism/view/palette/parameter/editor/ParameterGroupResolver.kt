package com.telvifen.cubism.view.palette.parameter.editor

import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.param.group.CParameterGroup
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.type.CParameterGroupEntryGuid
import com.telvifen.type.CParameterGroupGuid

/**
 * パラメータグループの解決: where a new parameter goes in the groups of the current model, and a
 * free name for a new group.
 */
class ParameterGroupResolver(private val completePack: CECompletePack) {

    private val modelSource: CModelSource?
        get() = (completePack.currentViewContext as? CEViewContext_ModelingView)?.model?.source

    /**
     * The group and index a new entry goes to: right after the entry [entryGuid] in its group (at
     * the top of it when it is a group itself); at the end of the root group without an entry.
     */
    fun findInsertPosition(entryGuid: CParameterGroupEntryGuid?): Pair<CParameterGroup, Int> {
        // Throws without a modelling view, whereas uniqueGroupName then treats the names as empty.
        val source = modelSource ?: throw IllegalStateException("no model")
        val root = source.rootParameterGroup
        if (entryGuid == null) return Pair(root, root.childGuids.size)
        (entryGuid as? CParameterGroupGuid)?.let { source.parameterGroupSet[it] }?.let { group -> if (group !== root) return Pair(group, 0) }
        // The root is searched first, then its descendants; the first group holding the entry
        // wins.
        for (group in listOf(root) + root.getDescendant(true).filterIsInstance<CParameterGroup>()) {
            val index = group.childGuids.indexOf(entryGuid)
            if (index >= 0) return Pair(group, index + 1)
        }
        // An entry found in no group is appended to the root, as with no entry.
        return Pair(root, root.childGuids.size)
    }

    /** [prefix] followed by the smallest number no group of the model has in its name. */
    fun uniqueGroupName(prefix: String): String {
        val names = modelSource?.rootParameterGroup?.getDescendant(true)?.filterIsInstance<CParameterGroup>()?.map { it.name }?.toSet() ?: emptySet()
        var n = 1
        // For example, with Group1 and Group2 taken, the prefix Group gives Group3.
        while ("$prefix$n" in names) n++
        return "$prefix$n"
    }
}
