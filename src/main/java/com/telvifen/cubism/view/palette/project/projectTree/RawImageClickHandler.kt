/*
 * On an action event, refreshes and verifies the raw image's model source, then selects in the
 * tree every model-image node whose guid is among the images related to this raw image and whose
 * path lies under a document with the same model source. A throwable from any step is printed
 * instead of propagated.
 */
package com.telvifen.cubism.view.palette.project.projectTree

import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.ui.event.ActionEventWrapper

internal class RawImageClickHandler(
    private val wrapper: PJWrapper_RawImageFileWrapper,
    private val tree: TreeSelector
) {
    fun handleEvent(event: ActionEventWrapper) {
        try {
            wrapper.doc.modelSource.textureManager.handler.refresh()
            wrapper.doc.modelSource.verify(true)
            val relatedImageGuids = wrapper.doc.modelSource.textureManager.handler.findRelatedImages(wrapper.item.image.guid)
            tree.selectMatching { info: TreeSelector.NodeInfo ->
                val target = info.accessible as? PJWrapper_ModelImageWrapper
                relatedImageGuids.contains(target?.guid) &&
                    ProjectTreeActions.containsModelSource(info, wrapper.doc.modelSource)
            }
        } catch (error: Throwable) {
            error.printStackTrace()
        }
    }
}
