/*
 * On an action event, adds a remove command for the raw image to a new edit on the document,
 * updates the tree, then closes the edit. The close block marks the texture handler dirty,
 * refreshes the model source's handler, and updates the project, part and deformer palettes.
 */
package com.telvifen.cubism.view.palette.project.projectTree

import com.telvifen.cubism.doc.model.texture.TextureUtil
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.ui.event.ActionEventWrapper

internal class RawImageDeleteHandler(
    private val wrapper: PJWrapper_RawImageFileWrapper,
    private val tree: TreeSelector
) {
    fun handleEvent(event: ActionEventWrapper) {
        val modelSource = wrapper.doc.modelSource
        wrapper.doc.currentEditMode.beginEdit("Delete ModelImage Groups") +=
            TextureUtil.factory.createRemoveCommand(modelSource, wrapper.item)
        tree.update()
        wrapper.doc.currentEditMode.endEditDefault {
            wrapper.doc.modelSource.textureManager.handler.dirty = true
            wrapper.doc.modelSource.handler.refresh()
            wrapper.ctrl.updateProject()
            wrapper.ctrl.updatePartPalette()
            wrapper.ctrl.updateDeformerPalette()
        }
    }
}
