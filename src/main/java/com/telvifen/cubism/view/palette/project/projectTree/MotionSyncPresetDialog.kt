package com.telvifen.cubism.view.palette.project.projectTree

import com.telvifen.cubism.doc.model.texture.modelImage.CModelImage
import com.telvifen.cubism.doc.model.texture.modelImage.CModelImageGroup
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.undo.GroupUndo
import com.telvifen.undo.UUUndo

/**
 * プロジェクトツリーのドラッグで決まったモデル画像の移動: [image] goes into [targetGroup] at [index]
 * (-1: at the end). Applied by [ProjectTreeActions.dragMove].
 */
class MotionSyncPresetDialog(
    val image: CModelImage,
    val targetGroup: CModelImageGroup,
    val index: Int = -1,
) {
    /**
     * What keeps the move from being made, null when nothing does: the image itself, when the target
     * group is not one of [doc]'s model image groups or does not link every raw image the image is
     * made from.
     */
    fun collectAffected(doc: CModelingDocument): List<Any?>? {
        // The group must be one of this document's groups by identity, not by equality.
        val inDocument = doc.modelSource.textureManager.modelImageGroups.any { it === targetGroup }
        // An image with no linked raw images passes this check for any group.
        val linked = image.linkedRawImageGuids.all { it in targetGroup.linkedLayeredImageGuids }
        return if (inDocument && linked) null else listOf(image)
    }

    /** Moves the image as a step of [undo]; undo puts it back in its former group and place. */
    fun applyTo(doc: CModelingDocument, undo: GroupUndo) {
        val oldGroup = image.group
        // Group and index are read before the move, so undo can put the image back where it was.
        // If the image is not in its group, this is -1, which means the end.
        val oldIndex = oldGroup.modelImages.indexOf(image)
        undo += UUUndo.instance.createUndo("Drag Move", true, {
            oldGroup.removeModelImage(image)
            targetGroup.addModelImage(image, index)
        }, {
            targetGroup.removeModelImage(image)
            oldGroup.addModelImage(image, oldIndex)
        }) {
            // The texture manager's handler is refreshed after the step.
            doc.modelSource.textureManager.handler.refresh()
        }
    }
}
