/*
 * Menu action that removes the given model image groups inside one undoable edit, then refreshes
 * the project.
 */
package com.telvifen.cubism.view.palette.project.projectTree

import com.telvifen.cubism.doc.model.texture.modelImage.CModelImageGroup
import com.telvifen.ui.event.ActionEventWrapper

private class DeleteModelImageGroupsAction(
        private val wrapper: PJWrapper_ModelImageGroupWrapper,
        private val groups: List<CModelImageGroup>
) : (ActionEventWrapper) -> Unit {
    override fun invoke(e: ActionEventWrapper) {
        // The removal below records into the undo handle returned here, so the edit must be opened
        // first.
        val undo = wrapper.doc.currentEditMode.beginEdit("Delete ModelImage Groups")
        wrapper.doc.modelSource.textureManager.handler.removeEmptyModelImageGroups(groups, undo)
        // Closes the edit with a callback that refreshes the project.
        wrapper.doc.currentEditMode.endEdit(updateFunc = ProjectUpdateHandler(wrapper))
    }
}
