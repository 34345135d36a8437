package com.telvifen.cubism.view.palette.project.projectTree

import app.text.Messages
import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.appCtrlImpl.ModelingActions
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.extension.textureInput.inputFilter.CLayerSelectorMap
import com.telvifen.cubism.doc.model.texture.modelImage.CModelImage
import com.telvifen.cubism.doc.model.texture.TextureUtil
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.type.CLayeredImageGuid
import com.telvifen.undo.UUUndo
import com.telvifen.util.DebugUtil
import com.telvifen.util.UUOption
import com.telvifen.util.UiThreads
import com.telvifen.util.log.AppLogger

object ProjectTreeActions {
    /**
     * True when any node on the path to this tree node wraps a document whose model source is this
     * exact instance, compared by identity and not equality.
     */
    fun containsModelSource(info: TreeSelector.NodeInfo, modelSource: CModelSource): Boolean {
        return info.accessiblePath.any {
            it is PJWrapper_CModelingDocument && it.doc.modelSource === modelSource
        }
    }

    /**
     * An empty list is a caller error: developer mode throws so it is noticed, otherwise it
     * quietly does nothing and no dialog appears.
     */
    private fun confirmDeleteModelImages(pack: CECompletePack, doc: CModelingDocument, images: List<CModelImage>) {
        if (images.isEmpty()) {
            if (DebugUtil.developerMode) {
                throw IllegalStateException()
            }
            return
        }
        // Only the first ten names are listed and the rest are truncated, while the message still
        // reports the full count.
        val nameList = images.joinToString(limit = 10) { it.name }
        val message = Messages.instance.translate("CUB3-1402").format(images.size, nameList)
        val confirmed = UUOption.instance.confirmYesNo(message)
        if (!confirmed) {
            return
        }
        // All removals go into one edit, so a single undo restores every deleted image.
        val undo = doc.currentEditMode.beginEdit("Delete ModelImages")
        for (image in images) {
            undo += doc.modelSource.textureManager.handler.createRemoveCommand(image.guid)
        }
        doc.currentEditMode.endEditDefault {
            pack.updateProject()
            pack.updateInspector()
        }
    }

    /**
     * Keeps only the group each image currently shows and removes all other layer groups. Images
     * without layer input data are skipped.
     */
    private fun removeUnusedImageGroups(pack: CECompletePack, doc: CModelingDocument, images: List<CModelImage>) {
        val undo = doc.currentEditMode.beginEdit("Delete ModelImage Groups")
        for (image in images) {
            val currentGuid: CLayeredImageGuid? = image.inputFilterEnv.currentImageGuid
            val layerInput: CLayerSelectorMap? = image.inputFilterEnv.layerInputData
            if (layerInput == null) {
                continue
            }
            val input = layerInput.imageToLayerInput
            if (input == null) {
                continue
            }

            // When the current GUID is null, nothing matches it and every group of that image is
            // removed.
            for (guid in input.keys.filter { it != currentGuid }) {
                undo += doc.modelSource.textureManager.handler.createRemoveLayerCommand(image, guid)
            }
        }
        doc.currentEditMode.endEditDefault {
            pack.updateProject()
        }
    }

    private fun removeImageGroupEntry(pack: CECompletePack, doc: CModelingDocument, image: CModelImage, guid: CLayeredImageGuid) {
        val undo = doc.currentEditMode.beginEdit("Delete ModelImage Groups")
        undo += doc.modelSource.textureManager.handler.createRemoveLayerCommand(image, guid)
        doc.currentEditMode.endEditDefault {
            pack.updateProject()
        }
    }

    /**
     * Redo sets the new GUID and undo restores the old one, which may be null. Both reset the
     * image and refresh only its texture.
     */
    fun changeCurrentImage(pack: CECompletePack, doc: CModelingDocument, image: CModelImage, oldGuid: CLayeredImageGuid?, newGuid: CLayeredImageGuid) {
        val undo = doc.currentEditMode.beginEdit("Change Current")
        undo += UUUndo.instance.createUndo("Change Current", true, {
            AppLogger.instance.info("redo")
            image.inputFilterEnv.currentImageGuid = newGuid
            image.reset()
            TextureUtil.factory.refreshImages(doc.modelSource, setOf(image.guid))
        }, {
            AppLogger.instance.info("undo")
            image.inputFilterEnv.currentImageGuid = oldGuid
            image.reset()
            TextureUtil.factory.refreshImages(doc.modelSource, setOf(image.guid))
        }) {
            pack.updateProject()
            pack.repaintCanvas()
        }
        // The texture handler is marked dirty only after the edit is committed.
        doc.currentEditMode.endEditDefault {
            doc.modelSource.textureManager.handler.dirty = true
        }
    }

    /**
     * Returns false without applying anything if any preset reports affected items. All presets
     * are checked before any is applied.
     */
    private fun applyDragMove(pack: CECompletePack, doc: CModelingDocument, newList: List<MotionSyncPresetDialog>): Boolean {
        val undo = doc.currentEditMode.beginEdit("Drag Move")

        // Items that block the move; if any exist, the move is refused
        val affected = mutableListOf<Any?>()
        for (list in newList) {
            // A null result from collectAffected counts as nothing affected.
            affected.addAll(list.collectAffected(doc) ?: emptyList())
        }
        if (affected.isNotEmpty()) {
            UUOption.instance.showInformation(
                    Messages.instance.translate("CUB3-1933") + affected.joinToString(", "))
            // This early return leaves the edit from beginEdit open without calling
            // endEditDefault.
            return false
        }
        for (list in newList) {
            list.applyTo(doc, undo)
        }

        doc.currentEditMode.endEditDefault {
            doc.modelSource.textureManager.handler.refresh()
            ModelingActions.instance.switchTextureToModelImage(CEAppCtrl.current(), doc.modelSource)
            doc.modelSource.verify(true)
            // The project tree update is deferred to the UI thread, after the edit's refresh and
            // verify have finished.
            UiThreads.instance.invokeLater {
                pack.updateProject()
            }
        }
        return true
    }

    fun dragMove(ctrl: CECompletePack, doc: CModelingDocument, newList: List<MotionSyncPresetDialog>): Boolean {
        return applyDragMove(ctrl, doc, newList)
    }

    fun deleteModelImages(ctrl: CECompletePack, doc: CModelingDocument, images: List<CModelImage>) {
        confirmDeleteModelImages(ctrl, doc, images)
    }

    fun deleteModelImageGroups(ctrl: CECompletePack, doc: CModelingDocument, images: List<CModelImage>) {
        removeUnusedImageGroups(ctrl, doc, images)
    }

    fun removeImageGroup(ctrl: CECompletePack, doc: CModelingDocument, image: CModelImage, guid: CLayeredImageGuid) {
        removeImageGroupEntry(ctrl, doc, image, guid)
    }
}
