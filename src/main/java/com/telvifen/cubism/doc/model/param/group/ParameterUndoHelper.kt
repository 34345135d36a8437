/*
 * Builds undoable edits that add or remove parameters and parameter groups under the wrapped
 * CParameterGroup. The add methods and the group removal get a record from ModelHandler, mark it
 * redoable and call redo at once, so the change is already applied when the record is returned.
 * Removing a group can first collect the removal of each descendant parameter, then the group's
 * own removal, all into one GroupUndo. The addGroup, removeGroup and deleteGroup methods only
 * forward to the methods above them.
 */
package com.telvifen.cubism.doc.model.param.group

import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.ModelHandler
import com.telvifen.cubism.doc.model.param.CParameterSet
import com.telvifen.cubism.doc.model.param.CParameterSource
import com.telvifen.undo.ACUndoable
import com.telvifen.undo.GroupUndo

class ParameterUndoHelper(private val group: CParameterGroup) {

    fun addParameter(source: CParameterSource, index: Int): ACUndoable {
        // Setup reads the raw _modelSource and is skipped when it is null, while the undo record
        // below is built from modelSource.
        val modelSource: CModelSource? = group._modelSource
        if (modelSource != null) {
            source.setup(modelSource)
        }
        val undoable = ModelHandler.Undo_AddOrRemove_Parameter_(group.modelSource, group, source, index, true)
        undoable.set_redoable(true)
        // Redo applies the addition here, so callers must not apply it again; the returned record
        // is what later undoes it.
        undoable.redo()
        return undoable
    }

    fun addParameterGroup(parameterGroup: CParameterGroup, i: Int): ACUndoable {
        val undoable: ACUndoable = ModelHandler.Undo_AddOrRemove_ParameterGroup(
            group.modelSource,
            group,
            parameterGroup,
            i,
            true
        )
        undoable.set_redoable(true)
        undoable.redo()
        return undoable
    }

    fun removeParameterGroup(gid: CParameterGroup, parameterSet: CParameterSet, isDeleteChild: Boolean, withDescendant: Boolean): ACUndoable {
        val undoable: GroupUndo = GroupUndo("Remove ParameterChild")
        if (isDeleteChild) {
            // Descendants are searched with getDescendant(false), and each CParameterSource found
            // is removed through its own parent group's handler, not this helper's group. These
            // removals go into the GroupUndo before the group's own removal.
            gid.getDescendant(false).filterIsInstance<CParameterSource>().forEach { source ->
                undoable += source.parentGroup.handler.removeParameter(
                    source,
                    parameterSet,
                    withDescendant
                )
            }
        }
        // Index -1 and false, where the add methods pass an index and true, make this a removal
        // record for gid.
        val removeUndo: ACUndoable = ModelHandler.Undo_AddOrRemove_ParameterGroup(
            group.modelSource,
            group,
            gid,
            -1,
            false
        )
        removeUndo.set_redoable(true)
        removeUndo.redo()
        undoable += removeUndo
        return undoable
    }

    /**
     * The parameter is removed by its guid through its model source's handler; no redo call is
     * made here.
     */
    fun removeParameter(gid: CParameterSource, parentGroup: CParameterSet, withDescendant: Boolean): ACUndoable =
        gid.modelSource.handler.removeParameter(gid.guid, parentGroup, withDescendant)

    /**
     * The next three methods are aliases, so removeGroup and deleteGroup behave the same.
     */
    fun addGroup(parameterGroup: CParameterGroup, index: Int): ACUndoable = addParameterGroup(parameterGroup, index)

    fun removeGroup(group: CParameterGroup, parameterSet: CParameterSet, isDeleteChild: Boolean, withDescendant: Boolean): ACUndoable =
        removeParameterGroup(group, parameterSet, isDeleteChild, withDescendant)

    fun deleteGroup(group: CParameterGroup, parameterSet: CParameterSet, isDeleteChild: Boolean, withDescendant: Boolean): ACUndoable =
        removeParameterGroup(group, parameterSet, isDeleteChild, withDescendant)
}
