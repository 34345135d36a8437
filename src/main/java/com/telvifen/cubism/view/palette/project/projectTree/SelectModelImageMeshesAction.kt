/*
 * Menu action that selects every art mesh using any image of the wrapped group, then syncs the
 * selection and repaints.
 */
package com.telvifen.cubism.view.palette.project.projectTree

import com.telvifen.ui.event.ActionEventWrapper
import com.telvifen.ui.menu.CMenuItem

internal class SelectModelImageMeshesAction(
        private val wrapper: PJWrapper_ModelImageGroupWrapper,
        private val menuItem: CMenuItem
) : (ActionEventWrapper) -> Unit {
    override fun invoke(e: ActionEventWrapper) {
        // If the current view context is not one of this document's, switches to its first one;
        // this needs the list to be non-empty.
        if (wrapper.doc.viewContexts.indexOf(wrapper.ctrl.currentViewContext) < 0) {
            wrapper.ctrl.currentViewContext = wrapper.doc.viewContexts[0]
        }
        // Image guids go into a set, so duplicates collapse; the meshes' selection_2 values
        // replace the selector's whole selection.
        wrapper.doc.modelSource.textureManager.handler.getArtMeshesUsingImages(
                        wrapper.modelImageGroup.modelImages.map { it.guid }.toSet()
                )
                .map { it.selection_2 }
                .let { newSelected ->
                    wrapper.doc.selector.clearAndAddAllSelected(newSelected)
                }
        // Runs after the selector is filled, so it works from the new selection.
        wrapper.ctrl.updateManager.updateSelectionBySelectorSelected(menuItem, true, true)

        wrapper.ctrl.repaintCanvas()
    }
}
