package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.CEUpdateManager
import com.telvifen.cubism.doc.IDocument
import com.telvifen.cubism.doc.animation.formAnimation.FormAnimationHelper
import com.telvifen.cubism.doc.model.affecter.glue.GlueAffecter
import com.telvifen.cubism.doc.model.affecter.glue.GlueHelper
import com.telvifen.cubism.doc.model.drawable.artPath.CArtPathPointToArtMeshExtension
import com.telvifen.cubism.doc.model.extension.editableMesh.CEditableMeshExtension
import com.telvifen.cubism.doc.model.extension.structureObserver.CTopologyObserverExtension
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.cubism.view.context.CEViewContext_FormAnimationView
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.cubism.view.context.CEViewContext_TextureEditor
import com.telvifen.cubism.view.context.action.action_meshEditor.MeshEditorHelper
import com.telvifen.cubism.view.context.actionManager.ActionContext2
import com.telvifen.cubism.view.context.actionManager.SelectionGroupAction
import com.telvifen.cubism.view.palette.tool.toolMode.AToolMode
import com.telvifen.cubism.view.palette.tool.toolMode.glue.ToolGroup_Glue
import com.telvifen.cubism.view.palette.tool.toolMode.meshEditor.ToolMode_MeshEdit_Manual
import com.telvifen.graphics3d.editableMesh.EditableMeshUtil
import com.telvifen.util.cancel.CancelToken
import com.telvifen.util.FloatAnimator
import com.telvifen.util.UUOption
import app.text.Messages
import unnamed.StrokeMeshExecutor

object ModelingActions {

    private var currentToolMode: AToolMode? = null

    /**
     * Ends mesh editing. apply=true commits the edited meshes into the model, and apply=false
     * discards the edits. Either way the modeling mode is restored.
     */
    private fun endMeshEdit(appCtrl: CEAppCtrl, doc: CModelingDocument, apply: Boolean, restoreToolMode: Boolean) {
        // This is refused while the form animation view is active. The same guard opens every
        // action here except the parts visibility and lock ones.
        if (appCtrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformationDialog(Messages.translate("CUB3-2246"))
            return
        }

        val editDataList = doc.editMode_meshEdit.editDataList!!
        val artMeshes = editDataList.map { it.artMesh }

        // The checks below run before any state changes. On failure a dialog is shown and the
        // mesh-edit mode stays active.
        if (apply) {
            // Every edited mesh needs at least three points
            var minPointCount = Int.MAX_VALUE
            for (data in editDataList) {
                val pointCount = data.editableMesh.pointCount
                if (pointCount < minPointCount) {
                    minPointCount = pointCount
                }
            }
            if (minPointCount < 3) {
                UUOption.showInformationDialog(Messages.translate("CUB3-1366"))
                return
            }
        }

        if (apply) {
            // Every mesh must also have a non-empty outline. One failing mesh blocks the whole
            // apply.
            if (editDataList.any { EditableMeshUtil.collectOutline(it.editableMesh).isEmpty() }) {
                UUOption.showInformationDialog(Messages.translate("COR3-0291"))
                return
            }
        }

        // Resets the stroke executor before the mesh is written back or discarded, and again near
        // the end once the edit mode has switched back.
        StrokeMeshExecutor.reset(appCtrl.completePack)

        if (apply) {
            // One undo step covers the whole mesh-edit session. It holds the mesh-edit history,
            // each art mesh's state, glue removal and art-path refresh, so a single undo reverts
            // everything.
            val undo = doc.editMode_modeling.beginEdit(Messages.translate("CUB3-0014"))
            val meshEditUndo = doc.editMode_meshEdit.undoManager
                .createGroupUndoForAllHistory(Messages.translate("CUB3-0014"), true)
            // An empty mesh-edit history is not added, which keeps the combined undo free of no-op
            // groups.
            if (meshEditUndo.editCount > 0) {
                undo += meshEditUndo
            }

            for (data in editDataList) {
                val source = data.artMesh
                undo += source.handler.recordUndo(Messages.translate("CUB3-0014"))

                // The topology observer is told before the mesh is replaced, and told again after
                // endEdit. Observers therefore see the old topology first and the committed model
                // second.
                val topologyObserver = source.extensions.firstNotNullOfOrNull { it as? CTopologyObserverExtension }
                topologyObserver?.fireTopologyWillChange(source.modelSource.currentInstance!!)

                MeshEditorHelper.applyMesh(source, data.editableMesh, cancelToken = CancelToken.Default.create())
                data.artMesh.extensions.firstNotNullOfOrNull { it as? CEditableMeshExtension }!!
            }

            // A glue can join two edited meshes. distinct() makes sure endEditMode runs once per
            // glue even then.
            val glues = artMeshes.flatMap { GlueHelper.findGlues(doc.modelSource, it) }.distinct()
            for (glue in glues) {
                glue.endEditMode()
            }

            // Glues left without any connection are removed from the model
            val emptyGlues = glues.filter { it.isEmpty() }
            // Removing glues changes the model structure, and this flag tells fireModelChanged
            // about it.
            val removedEmptyGlues = emptyGlues.isNotEmpty()
            if (removedEmptyGlues) {
                undo += doc.modelSource.handler.removeObjects(emptyGlues, null)
            }

            CArtPathPointToArtMeshExtension.refreshAll(doc.modelSource, undo)
            // The model-changed event fires inside endEdit, after every mesh, glue and art-path
            // change has been recorded into the same undo.
            doc.editMode_modeling.endEdit { doc.fireModelChanged(removedEmptyGlues) }

            for (data in editDataList) {
                val source = data.artMesh
                val topologyObserver = source.extensions.firstNotNullOfOrNull { it as? CTopologyObserverExtension }
                topologyObserver?.fireTopologyChanged(source.modelSource.currentInstance!!, true)
            }
        } else {
            // Cancelling rolls back every step of the mesh-edit history. No undo entry is added to
            // the modeling history.
            doc.editMode_meshEdit.undoManager.undoAll()
            val glues = editDataList.map { it.artMesh }
                .flatMap { GlueHelper.findGlues(doc.modelSource, it) }
                .distinct()
            for (glue in glues) {
                glue.endEditMode()
            }
        }

        // The document's mode is switched before the frame's, so the frame reads the modeling mode
        // as already current.
        doc.internal_setEditMode(doc.editMode_modeling)
        appCtrl.mainFrameCtrl.setEditMode(doc.editMode_modeling)

        // After both apply and cancel, the selection becomes exactly the meshes that were being
        // edited.
        val selector = doc.editMode_modeling.selector
        selector.clearSelection()
        for (data in editDataList) {
            selector.addSelected(data.artMesh.id)
        }

        if (restoreToolMode) {
            // restoreToolMode requires currentToolMode to have been stored earlier. If it is still
            // null, this throws.
            appCtrl.setToolMode(currentToolMode!!)
            ToolMode_MeshEdit_Manual.setMeshEditModeButton(false)
        }

        StrokeMeshExecutor.reset(appCtrl.completePack)
        appCtrl.completePack.updateManager.updatePart(true)
        appCtrl.completePack.updateManager.repaintCanvas(CEUpdateManager.RepaintMode.NORMAL)
    }

    fun openTextureEditor2(appCtrl: CEAppCtrl, doc: CModelingDocument) {
        if (appCtrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformationDialog(
                Messages.translate("CUB3-2246")
            )
            return
        }

        // The texture editor opens only from the main modeling mode, not from mesh editing or
        // other modes.
        if (doc.currentEditMode != doc.editMode_modeling) {
            UUOption.showMessageDialog(
                Messages.translate("CUB3-0013")
            )
            return
        }

        var viewContext: CEViewContext_TextureEditor? = null
        // Reuses the document's existing texture editor context if there is one, and opens a new
        // one only when none exists.
        for (ctx in doc.viewContexts) {
            if (ctx is CEViewContext_TextureEditor) {
                viewContext = ctx
                break
            }
        }

        if (viewContext == null) {
            viewContext = appCtrl.openTextureEditorView(doc)
        }

        viewContext.setup()
        appCtrl.completePack.updateManager.repaintCanvas(true)
    }

    fun refreshCanvas(appCtrl: CEAppCtrl, doc: CModelingDocument, redraw: Boolean) {
        if (appCtrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformationDialog(
                Messages.translate("CUB3-2246")
            )
            return
        }

        appCtrl.completePack.updateManager.repaintCanvas(true)
    }

    fun animateGlueAppearance(appCtrl: CEAppCtrl, doc: IDocument?) {
        if (appCtrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformationDialog(
                Messages.translate("CUB3-2246")
            )
            return
        }

        if (doc?.currentEditMode !is CModelingEditMode_Main) {
            return
        }

        val viewCtx = appCtrl.completePack.currentViewContext ?: return
        val appearance = viewCtx.appearanceSetting.glueOpacity()
        // Toggles to the opposite extreme: an opacity below 0.5 fades to 1.0, otherwise to 0.0.
        // For example, 0.3 animates up to 1.0.
        val target = if (appearance < 0.5f) 1.0f else 0.0f

        // Fades the glue display towards the opposite state
        FloatAnimator.Shared.animate(
            appearance,
            target,
            AppSetting.glue.glueAnimationSec
        ) { value, _ ->
            viewCtx.appearanceSetting.setGlueOpacity(value)
            appCtrl.completePack.updateManager.repaintCanvas(true)

            // The canvas message follows the current animated value, so it flips once the fade
            // passes 0.5.
            val resourceId = if (value < 0.5f) "CUB3-0024" else "CUB3-0023"
            appCtrl.showCanvasMessage(Messages.translate(resourceId))
        }
    }

    fun setGlueEnabled(appCtrl: CEAppCtrl, enabled: Boolean) {
        if (appCtrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformationDialog(
                Messages.translate("CUB3-2246")
            )
            return
        }

        val viewCtx = appCtrl.completePack.currentViewContext
        if (appCtrl.completePack.currentDoc !is CModelingDocument || viewCtx !is CEViewContext_ModelingView) {
            return
        }

        val actionCtx = viewCtx.lastActionPack
        // With an ActionContext2 the glue tool group is selected as well. With a
        // SelectionGroupAction only the enabled state changes.
        if (actionCtx is ActionContext2) {
            GlueAffecter.setGlueEnabledForActions(actionCtx, enabled)
            viewCtx.lastActionPack.selectToolGroup(ToolGroup_Glue)
        } else if (actionCtx is SelectionGroupAction) {
            GlueAffecter.setGlueEnabledForSelection(actionCtx, enabled)
        }

        appCtrl.completePack.repaintCanvas()
    }

    fun hideNotSelectedParts(appCtrl: CEAppCtrl) {
        // If the current document is not a modeling document, the state change is skipped, but the
        // palettes and canvas still refresh.
        val viewCtx = appCtrl.mainFrameCtrl.completePack.currentViewContext
        (viewCtx?.doc as? CModelingDocument)?.setVisibleNotSelectedParts(false)

        appCtrl.mainFrameCtrl.paletteCtrl_parts.getViewCtrl().refresh()
        appCtrl.mainFrameCtrl.paletteCtrl_deformer.getViewCtrl().refresh()

        appCtrl.mainFrameCtrl.completePack.repaintCanvas()
        FormAnimationHelper.applyVisibility(appCtrl.mainFrameCtrl.completePack)
    }

    fun lockNotSelectedParts(appCtrl: CEAppCtrl) {
        val viewCtx = appCtrl.mainFrameCtrl.completePack.currentViewContext
        (viewCtx?.doc as? CModelingDocument)?.setLockNotSelectedParts()

        appCtrl.mainFrameCtrl.paletteCtrl_parts.getViewCtrl().refresh()
        appCtrl.mainFrameCtrl.paletteCtrl_deformer.getViewCtrl().refresh()

        appCtrl.mainFrameCtrl.completePack.repaintCanvas()
        FormAnimationHelper.applyLock(appCtrl.mainFrameCtrl.completePack)
    }

    fun showOnlySelectedParts(appCtrl: CEAppCtrl) {
        val viewCtx = appCtrl.mainFrameCtrl.completePack.currentViewContext
        (viewCtx?.doc as? CModelingDocument)?.setVisibleSelectedParts(false)

        appCtrl.mainFrameCtrl.paletteCtrl_parts.getViewCtrl().refresh()
        appCtrl.mainFrameCtrl.paletteCtrl_deformer.getViewCtrl().refresh()

        appCtrl.mainFrameCtrl.completePack.repaintCanvas()
        FormAnimationHelper.applyVisibility(appCtrl.mainFrameCtrl.completePack)
    }
}
