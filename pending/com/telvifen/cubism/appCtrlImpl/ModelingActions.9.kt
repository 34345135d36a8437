package com.telvifen.cubism.appCtrlImpl

import app.text.Messages
import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.doc.IDocument
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshSource
import com.telvifen.cubism.doc.model.extension.controller.ControllerPointUtil
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.doc.modeling.CModelingEditMode_MeshEditor
import com.telvifen.cubism.doc.modeling.ui.template.TemplateApplyDialog
import com.telvifen.cubism.doc.modeling.ui.template.chooser.TemplateChooser
import com.telvifen.cubism.doc.modeling.ui.viewer.ViewerUI_Main
import com.telvifen.cubism.doc.modeling.ui.viewer.ViewerData
import com.telvifen.cubism.doc.modeling.ui.viewer.ViewerModelData
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.OWViewerDropFrame
import com.telvifen.cubism.doc.webSocket.WebSocketViewerState
import com.telvifen.cubism.view.context.CEViewContext_FormAnimationView
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.cubism.view.context.ModelViewContext
import com.telvifen.cubism.view.context.action.StrokeAction
import com.telvifen.cubism.view.context.action.action_meshEditor.MeshEditorHelper
import com.telvifen.cubism.view.palette.parameter.dialog.KeyboardHandler_ParameterSet
import com.telvifen.undo.GroupUndo
import com.telvifen.util.GuiUtils
import com.telvifen.util.UUOption
import com.telvifen.util.UiThreads

class ModelingActions private constructor() {
    fun autoGenerateMesh(ctrl: CEAppCtrl, document: IDocument?) {
        // Every action refuses to run in the form animation view and shows a notice instead.
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.instance.showInformation(Messages.instance.translate("CUB3-2246"))
            return
        } else {
            // If there is no document or the main edit mode is not active, this returns silently.
            val viewContext = document?.currentEditMode as? CModelingEditMode_Main ?: return
            viewContext.autoGenerateMesh()
        }
    }

    fun autoGenerateMeshInMeshEditor(ctrl: CEAppCtrl, document: IDocument?) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.instance.showInformation(Messages.instance.translate("CUB3-2246"))
            return
        } else {
            val viewContext = document?.currentEditMode as? CModelingEditMode_MeshEditor ?: return
            viewContext.autoGenerateMesh_inMeshEditor()
        }
    }

    fun autoConnectMesh(ctrl: CEAppCtrl, document: IDocument?) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.instance.showInformation(Messages.instance.translate("CUB3-2246"))
            return
        } else {
            val viewContext = document?.currentEditMode as? CModelingEditMode_MeshEditor ?: return
            viewContext.commandAutoConnect()
        }
    }

    fun cancelMeshStroke(ctrl: CEAppCtrl, document: IDocument?) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.instance.showInformation(Messages.instance.translate("CUB3-2246"))
            return
        } else {
            val editMode = document?.currentEditMode as? CModelingEditMode_MeshEditor ?: return

            // The mesh editor mode always has a modeling view context here; if it is null or
            // another type, this throws.
            val viewContext = editMode.completePack.currentViewContext!! as CEViewContext_ModelingView
            // The first cancel clears pending strokes; only when none are left does it cancel the
            // mesh editor itself.
            if (viewContext.strokeDataManager.hasStrokes()) {
                StrokeAction.Clear.instance.execute(viewContext)
            } else {
                MeshEditorHelper.instance.cancel(editMode)
            }
        }
    }

    fun runMeshEditorActionSeven(ctrl: CEAppCtrl, document: IDocument?) {
        this.runMeshEditorAction(ctrl, document) {
            ctrl.commandRunFirstAction(ctrl.mainFrameCtrl.mainFrame)
        }
    }

    fun runMeshEditorActionEight(ctrl: CEAppCtrl, document: IDocument?) {
        this.runMeshEditorAction(ctrl, document) {
            ctrl.commandRunSecondAction(ctrl.mainFrameCtrl.mainFrame)
        }
    }

    fun runMeshEditorActionNine(ctrl: CEAppCtrl, document: IDocument?) {
        this.runMeshEditorAction(ctrl, document) {
            ctrl.commandRunThirdAction(ctrl.mainFrameCtrl.mainFrame)
        }
    }

    fun runMeshEditorActionTen(ctrl: CEAppCtrl, document: IDocument?) {
        this.runMeshEditorAction(ctrl, document) {
            ctrl.commandRunCurrentActionD(ctrl.mainFrameCtrl.mainFrame)
        }
    }

    fun runMeshEditorActionEleven(ctrl: CEAppCtrl, document: IDocument?) {
        this.runMeshEditorAction(ctrl, document) {
            ctrl.commandRunCurrentActionB(ctrl.mainFrameCtrl.mainFrame)
        }
    }

    fun runMeshEditorActionTwelve(ctrl: CEAppCtrl, document: IDocument?) {
        this.runMeshEditorAction(ctrl, document) {
            ctrl.commandRunCurrentActionE(ctrl.mainFrameCtrl.mainFrame)
        }
    }

    /**
     * Shared guard for the mesh editor actions: the form animation view only shows a notice, and
     * any mode other than the mesh editor does nothing.
     */
    private fun runMeshEditorAction(
        ctrl: CEAppCtrl,
        document: IDocument?,
        function: () -> Unit
    ) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.instance.showInformation(Messages.instance.translate("CUB3-2246"))
        } else {
            // The cast result is not used; it only checks that the mesh editor is the active mode
            // before running the action.
            document?.currentEditMode as? CModelingEditMode_MeshEditor ?: return

            function()
        }
    }

    /**
     * The canvas is repainted at once, so the new edit level shows without waiting for another
     * event.
     */
    fun setEditLevel(ctrl: CEAppCtrl, level: Int) {
        ctrl.setEditLevel(level)

        ctrl.forceRepaintCanvas()
    }

    fun applyTemplate(ctrl: CEAppCtrl) {
        TemplateApplyDialog.instance.show(ctrl.completePack, ctrl.mainFrameCtrl.mainFrame)
    }

    fun chooseTemplate(ctrl: CEAppCtrl) {
        TemplateChooser.instance.show(ctrl)
    }

    fun openViewerDialog(ctrl: CEAppCtrl) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.instance.showInformation(Messages.instance.translate("CUB3-2246"))
            return
        }

        // A model view context is required; without one a notice is shown and nothing else
        // happens.
        val model = (ctrl.completePack.currentViewContext as? ModelViewContext)?.model
            ?: run {
                UUOption.instance.showNotice(Messages.instance.translate("CUB3-0722"))
                return
            }

        val doc = ctrl.completePack.currentDoc as? CModelingDocument ?: return
        // Only the modeling edit mode may open the viewer; any other mode returns silently, before
        // any undo is recorded.
        if (doc.currentEditMode != doc.editMode_modeling) return

        // Parameter and part state is captured in one undo group before the viewer opens, so
        // whatever the viewer changes can be rolled back as a single step.
        val group = GroupUndo(Messages.instance.translate("CUB3-0983"))
        group += doc.modelSource.handler.createParameterUndo()
        group += doc.modelSource.handler.createPartUndo()
        doc.undoManager.addEdit(group)

        val data = ViewerData(ctrl.completePack, doc).apply {
            addModel(ViewerModelData(model.source, null, "Dst"))

            // Pruning runs before the ViewerUI_Main is built, so the viewer never sees playlist or
            // scene group entries that point at scenes missing from sceneDocs.
            pruneSceneBlendingData(this)
        }

        val ui = ViewerUI_Main(data)

        // The keyboard handler for parameter setting is reset before the viewer takes input, so
        // leftover state does not carry into the dialog.
        KeyboardHandler_ParameterSet.instance.reset()

        // Marked open before the modal call, which blocks until the viewer closes.
        WebSocketViewerState.instance.setViewerOpen(true)

        // Throws if there is no top frame; the dialog needs an owner window.
        ui.showDialog(GuiUtils.instance.getTopFrame()!!)

        // The viewer is modal, so this runs after it closes; on a document unmodified since
        // saving, the grouped parameter and part undo recorded above is reverted, restoring the
        // pre-viewer state without leaving the document marked as changed.
        if (!doc.isModifiedAfterSaving) {
            doc.undoManager.revert()
        }

        // Parameter values from the viewer are collected only after the dialog has closed and any
        // revert has run.
        val paramValueListForUndo = ui.collectParamValueListForUndo()

        val viewContext = ctrl.currentViewContext as? CEViewContext_ModelingView
        if (viewContext != null) {
            val action = viewContext.actionImpl
            if (paramValueListForUndo.isNotEmpty()) {
                // Applied on a later UI event so it runs after the current action has returned;
                // nothing is queued when the list is empty.
                UiThreads.instance.invokeLater {
                    action.applyParamValueList(paramValueListForUndo, ui)
                }
            }
        }
    }

    fun showOriginalWorkflowViewer(ctrl: CEAppCtrl) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.instance.showInformation(Messages.instance.translate("CUB3-2246"))
            return
        }

        OWViewerDropFrame.getInstance().mainFrame.show()
    }

    // Drops playlist and scene group entries whose scenes no longer exist
    private fun pruneSceneBlendingData(data: ViewerData) {
        data.animationContent?.run {
            val sceneGroupModels = animation.sceneBlendingSettings.sceneGroups.map {
                it.guid
            }

            animation.sceneBlendingSettings.playlists.forEach { playlist ->
                playlist.list.toList().forEach { item ->
                    if (!sceneDocs.map { it.sceneSource.guid }.contains(item.guid)
                        && !sceneGroupModels.contains(item.guid)
                    ) playlist.list.remove(item)
                }
            }

            // Scene group entries are checked against scenes only; a scene group cannot contain
            // another group.
            animation.sceneBlendingSettings.sceneGroups.forEach { sceneGroup ->
                sceneGroup.list.toList().forEach { item ->
                    if (!sceneDocs.map { it.sceneSource.guid }.contains(item.sceneGuid)) sceneGroup.list.remove(item)
                }
            }
        }
    }

    /**
     * Unlike the delete actions, this is not wrapped in beginEdit and records no undo.
     */
    fun applySelectedPointsToModel(ctrl: CEAppCtrl) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.instance.showInformation(Messages.instance.translate("CUB3-2246"))
            return
        }

        val viewContext = ctrl.currentViewContext as? CEViewContext_ModelingView

        if (viewContext == null) {
            UUOption.instance.showInformation(Messages.instance.translate("CUB3-0722"))
            return
        }

        val mainMode = viewContext.doc.currentEditMode as? CModelingEditMode_Main

        if (mainMode == null) {
            UUOption.instance.showInformation(Messages.instance.translate("CUB3-0931"))
            return
        }

        ControllerPointUtil.instance.applySelectedPoints(
            model = viewContext.model,
            selectedPoints = mainMode.selector.selectedPoints
        )

        ctrl.completePack.repaintCanvas()
    }

    fun deleteSelectedControlPoints(ctrl: CEAppCtrl) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.instance.showInformation(Messages.instance.translate("CUB3-2246"))
            return
        }

        val viewContext = ctrl.currentViewContext as? CEViewContext_ModelingView

        if (viewContext == null) {
            UUOption.instance.showInformation(Messages.instance.translate("CUB3-0722"))
            return
        }

        val mainMode = viewContext.doc.currentEditMode as? CModelingEditMode_Main

        if (mainMode == null) {
            UUOption.instance.showInformation(Messages.instance.translate("CUB3-0931"))
            return
        }

        mainMode.run {
            // beginEdit and endEditDefault enclose the deletion, so it is recorded as one undoable
            // edit.
            val undo = beginEdit("Delete Selected ControlPoints")

            ControllerPointUtil.instance.deleteSelectedPoints(
                model = viewContext.model,
                selectedPoints = selector.selectedPoints,
                modelUndo = undo
            )

            // The selection is cleared after deletion so it does not refer to points that no
            // longer exist.
            selector.removeAllSelectedPoint(selector.selectedPoints)

            // The canvas is repainted once the edit has been closed.
            endEditDefault { ctrl.completePack.repaintCanvas() }
        }
    }

    fun deleteSelectedMeshPoints(ctrl: CEAppCtrl) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.instance.showInformation(Messages.instance.translate("CUB3-2246"))
            return
        }

        val viewContext = ctrl.currentViewContext as? CEViewContext_ModelingView

        if (viewContext == null) {
            UUOption.instance.showInformation(Messages.instance.translate("CUB3-0722"))
            return
        }

        val mainMode = viewContext.doc.currentEditMode as? CModelingEditMode_Main

        if (mainMode == null) {
            UUOption.instance.showInformation(Messages.instance.translate("CUB3-0931"))
            return
        }

        mainMode.run {
            val undo = beginEdit("Delete Selected ControlPoints")

            // Undo for the art meshes is recorded before the points are removed, so it holds their
            // state from before the deletion.
            selector.selectedObjects.forEach {
                // Record the art meshes' full state so the deletion can be undone
                if (it is CArtMeshSource) {
                    undo += it.handler.createUndo_forAllEdit()
                }
            }

            // The current edit level is passed through, so which points are deleted depends on
            // that level.
            ControllerPointUtil.instance.deleteSelectedMeshPoints(
                mesh = viewContext.model.source,
                guidList = selector.selectedGuids,
                selectedPoints = selector.selectedPoints,
                modelUndo = undo,
                level = ctrl.editLevel
            )

            selector.removeAllSelectedPoint(selector.selectedPoints)

            endEditDefault { ctrl.completePack.repaintCanvas() }
        }
    }

    /**
     * One shared instance; the constructor is private.
     */
    companion object {
        val instance: ModelingActions = ModelingActions()
    }
}
