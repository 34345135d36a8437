/*
 * Menu action that takes the group's model images built from two or more layer inputs, passes them
 * to deleteModelImageGroups and refreshes the node.
 */
package com.telvifen.cubism.view.palette.project.projectTree

import com.telvifen.cubism.view.palette.project.projectTree.ProjectTreeActions.deleteModelImageGroups
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.ui.event.ActionEventWrapper

internal class FilterMultiLayerImagesAction(val wrapper: PJWrapper_ModelImageGroupWrapper, val node: TreeSelector) : (ActionEventWrapper) -> Unit {
    override fun invoke(e: ActionEventWrapper) {
        wrapper.modelImageGroup.modelImages
                .filter { modelImage ->
                    modelImage.inputFilterEnv.layerInputData?.imageToLayerInput?.size ?: 0 >= 2
                }
                .let { filteredImages ->
                    deleteModelImageGroups(
                            wrapper.ctrl,
                            wrapper.doc,
                            filteredImages
                    )
                }
        // Runs even when nothing matched and an empty list was passed.
        node.update()
    }
}
