/*
 * Menu action that deletes a fixed list of model images from the wrapper's document.
 */
package com.telvifen.cubism.view.palette.project.projectTree

import com.telvifen.cubism.view.palette.project.projectTree.ProjectTreeActions.deleteModelImages
import com.telvifen.cubism.doc.model.texture.modelImage.CModelImage
import com.telvifen.ui.event.ActionEventWrapper

internal class ModelImageListAction(
        private val wrapper: PJWrapper_ModelImageGroupWrapper,
        private val images: List<CModelImage>
) : (ActionEventWrapper) -> Unit {
    override fun invoke(e: ActionEventWrapper) {
        // The images are the ones given at construction, not the tree selection when the action
        // runs.
        deleteModelImages(wrapper.ctrl, wrapper.doc, images)
    }
}
