package com.telvifen.cubism.appCtrlImpl

import app.text.Messages
import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.doc.animation.formAnimation.FormAnimationPartStateSync
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.morphTarget.MorphTargetConstraintEditDialog
import com.telvifen.cubism.doc.model.morphTarget.MorphTargetUtils
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.doc.modeling.CModelingEditMode_MeshEditor
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.cubism.view.context.CEViewContext_FormAnimationView
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.cubism.view.guard.ActionGuard
import com.telvifen.cubism.view.palette.tool.toolMode.AToolMode
import com.telvifen.doc.selection.IPointRefEx
import com.telvifen.util.UUOption

// Holds the menu-command and canvas-command handlers for the app controller.
// It runs editor actions on the current document, toggles visibility,
// locking and highlighting, and keeps the palettes in step with those changes.
object ModelingActions {

    /**
     * Nothing in this object reads or writes this field.
     */
    private var toolMode: AToolMode? = null

    /** "Show selected parts" command */
    fun showSelectedParts(ctrl: CEAppCtrl) {
        val mainFrameCtrl = ctrl.mainFrameCtrl
        val vc = mainFrameCtrl.completePack.currentViewContext
        val doc = vc?.doc
        (doc as? CModelingDocument)?.setVisibleSelectedParts(true)

        val cPaletteCtrlParts = mainFrameCtrl.paletteCtrl_parts
        val cPaletteCtrlDeformer = mainFrameCtrl.paletteCtrl_deformer

        cPaletteCtrlParts.getViewCtrl().refresh()
        cPaletteCtrlDeformer.getViewCtrl().refresh()

        mainFrameCtrl.completePack.repaintCanvas()

        // This runs last, after the palettes and canvas have already caught up with the new
        // visibility.
        FormAnimationPartStateSync.onVisibilityChanged(mainFrameCtrl.completePack)
    }

    fun unlockSelectedParts(ctrl: CEAppCtrl) {
        val mainFrameCtrl = ctrl.mainFrameCtrl
        val vc = mainFrameCtrl.completePack.currentViewContext
        val doc = vc?.doc
        (doc as? CModelingDocument)?.setLockSelectedParts()

        val cPaletteCtrlParts = mainFrameCtrl.paletteCtrl_parts
        val cPaletteCtrlDeformer = mainFrameCtrl.paletteCtrl_deformer

        cPaletteCtrlParts.getViewCtrl().refresh()
        cPaletteCtrlDeformer.getViewCtrl().refresh()

        mainFrameCtrl.completePack.repaintCanvas()

        // The selection is re-read after the lock change because locked parts affect what counts
        // as selected.
        ctrl.completePack.updateManager.updateSelectionBySelectorSelected(this)

        FormAnimationPartStateSync.onLockChanged(mainFrameCtrl.completePack)
    }

    fun unlockSelectedPartsAndRefresh(ctrl: CEAppCtrl) {
        val mainFrameCtrl = ctrl.mainFrameCtrl
        val vc = mainFrameCtrl.completePack.currentViewContext
        val doc = vc?.doc
        (doc as? CModelingDocument)?.setLockSelectedParts(false)

        val cPaletteCtrlParts = mainFrameCtrl.paletteCtrl_parts
        val cPaletteCtrlDeformer = mainFrameCtrl.paletteCtrl_deformer

        cPaletteCtrlParts.getViewCtrl().refresh()
        cPaletteCtrlDeformer.getViewCtrl().refresh()

        mainFrameCtrl.completePack.repaintCanvas()

        ctrl.completePack.updateManager.updateSelectionBySelectorSelected(this)

        FormAnimationPartStateSync.onLockChanged(mainFrameCtrl.completePack)
    }

    fun unlockAllParts(ctrl: CEAppCtrl) {
        val mainFrameCtrl = ctrl.mainFrameCtrl
        val vc = mainFrameCtrl.completePack.currentViewContext
        val doc = vc?.doc

        (doc as? CModelingDocument)?.unlockAllParts(true)

        val completePack = mainFrameCtrl.completePack

        // Here the selection is updated before the palettes refresh, which is the reverse of the
        // selected-parts handlers.
        completePack.updateManager.updateSelectionBySelectorSelected(this)
        ctrl.mainFrameCtrl.paletteCtrl_parts.getViewCtrl().refresh()
        ctrl.mainFrameCtrl.paletteCtrl_deformer.getViewCtrl().refresh()

        ctrl.mainFrameCtrl.completePack.updateInspector()
        ctrl.mainFrameCtrl.completePack.repaintCanvas()

        FormAnimationPartStateSync.onLockChanged(ctrl.mainFrameCtrl.completePack)
    }

    fun showAllParts(ctrl: CEAppCtrl) {
        val mainFrameCtrl = ctrl.mainFrameCtrl
        val vc = mainFrameCtrl.completePack.currentViewContext
        val doc = vc?.doc

        (doc as? CModelingDocument)?.setVisibleAllParts(true)

        ctrl.mainFrameCtrl.paletteCtrl_parts.getViewCtrl().refresh()
        ctrl.mainFrameCtrl.paletteCtrl_deformer.getViewCtrl().refresh()

        ctrl.mainFrameCtrl.completePack.updateInspector()
        ctrl.mainFrameCtrl.completePack.repaintCanvas()

        FormAnimationPartStateSync.onVisibilityChanged(ctrl.mainFrameCtrl.completePack)
    }

    fun reloadVisibleMap(ctrl: CEAppCtrl) {
        val vc = ctrl.mainFrameCtrl.completePack.currentViewContext
        val doc = vc?.doc

        (doc as? CModelingDocument)?.loadVisibleMap()

        // The part and deformer palettes are updated with true here, not refreshed as in the other
        // handlers, because the whole map may have changed.
        ctrl.mainFrameCtrl.completePack.updatePartPalette(true)
        ctrl.mainFrameCtrl.completePack.updateDeformerPalette(true)

        ctrl.mainFrameCtrl.completePack.repaintCanvas()

        FormAnimationPartStateSync.onVisibilityChanged(ctrl.mainFrameCtrl.completePack)
    }

    fun toggleDefaultKeyformLocked(ctrl: CEAppCtrl) {
        ctrl.mainFrameCtrl.command_changeDefaultKeyformLocked()
    }

    fun syncParametersAcrossTabs(ctrl: CEAppCtrl) {
        ctrl.mainFrameCtrl.command_syncParametersAcrossTabs()
    }

    fun canvasResetZoom(ctrl: CEAppCtrl) {
        ctrl.mainFrameCtrl.canvasCtrl.resetZoom()
    }

    fun canvasFitToWindow(ctrl: CEAppCtrl) {
        ctrl.mainFrameCtrl.canvasCtrl.fitToWindow()
    }

    fun canvasRotateClockwise(ctrl: CEAppCtrl) {
        ctrl.mainFrameCtrl.canvasCtrl.rotateClockwise()
    }

    fun canvasFlipHorizontal(ctrl: CEAppCtrl) {
        ctrl.mainFrameCtrl.canvasCtrl.flipHorizontal()
    }

    fun canvasCenterView(ctrl: CEAppCtrl) {
        ctrl.mainFrameCtrl.canvasCtrl.centerView()
    }

    fun resizeToFitContent(ctrl: CEAppCtrl) {
        (ctrl.mainFrameCtrl.completePack.currentViewContext as? CEViewContext_ModelingView)
            ?.viewContextMenu?.resizeToFitContent()
    }

    fun resizeToFitContentAllParameters(ctrl: CEAppCtrl) {
        (ctrl.mainFrameCtrl.completePack.currentViewContext as? CEViewContext_ModelingView)
            ?.viewContextMenu?.resizeToFitContentAllParameters()
    }

    /** Shows a message instead when the form animation view is current. */
    fun menuCommandGuardedByFormAnimation(ctrl: CEAppCtrl) {
        // This checks ctrl.currentViewContext, while the else branch reads the completePack's
        // context; the warning wins whenever the first one is a form animation view.
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showWarning(Messages.translate("CUB3-2246"))
        } else {
            (ctrl.mainFrameCtrl.completePack.currentViewContext as? CEViewContext_ModelingView)
                ?.viewContextMenu?.choosePartFromList()
        }
    }

    fun bindKeyform(ctrl: CEAppCtrl) {
        (ctrl.mainFrameCtrl.completePack.currentViewContext as? CEViewContext_ModelingView)
            ?.viewContextMenu?.bindKeyform()
    }

    fun showVertexView(ctrl: CEAppCtrl) {
        (ctrl.mainFrameCtrl.completePack.currentViewContext as? CEViewContext_ModelingView)
            ?.viewContextMenu?.showVertexView()
    }

    fun multiplyOpacity(ctrl: CEAppCtrl) {
        (ctrl.mainFrameCtrl.completePack.currentViewContext as? CEViewContext_ModelingView)
            ?.viewContextMenu?.multiplyOpacity()
    }

    fun applyZDepth(ctrl: CEAppCtrl) {
        (ctrl.mainFrameCtrl.completePack.currentViewContext as? CEViewContext_ModelingView)
            ?.viewContextMenu?.applyZDepth()
    }

    fun applyDrawOrder(ctrl: CEAppCtrl) {
        (ctrl.mainFrameCtrl.completePack.currentViewContext as? CEViewContext_ModelingView)
            ?.viewContextMenu?.applyDrawOrder()
    }

    fun applyQuadTransform(ctrl: CEAppCtrl) {
        (ctrl.mainFrameCtrl.completePack.currentViewContext as? CEViewContext_ModelingView)
            ?.viewContextMenu?.applyQuadTransform()
    }

    fun applyMorphTargets(ctrl: CEAppCtrl) {
        MorphTargetUtils.applyMorphTargets(ctrl)
    }

    fun clearMorphTargets(ctrl: CEAppCtrl) {
        MorphTargetUtils.clearMorphTargets(ctrl)
    }

    fun openMorphTargetConstraintDialog(ctrl: CEAppCtrl) {
        MorphTargetConstraintEditDialog.open(ctrl)
    }

    /** Replaces the selection with the objects that own the selected points. */
    fun selectParametersOfSelectedPoints(ctrl: CEAppCtrl) {
        val editMode = ctrl.completePack.currentEditMode

        (editMode as? CModelingEditMode_Main)?.let { ea ->
            val partSelector = ea.selector

            val selectedPoints = partSelector.selectedPoints

            // Only points the selector already holds are kept, taken in the order of the model's
            // objects rather than the order of selection; with no current model the list is empty
            // and the selection just ends up cleared.
            val pts: List<IPointRefEx> = ea.currentModel?.allObjects
                ?.flatMap { it.allPointRefEx }
                ?.filter { it in selectedPoints }
                ?: mutableListOf()

            // Points whose owner is not an ACParameterControllableSource are dropped, so an object
            // that owns several selected points adds its id once per point and addSelected
            // receives duplicates.
            val parameterIds = pts
                .mapNotNull { it.owner as? ACParameterControllableSource }
                .map { it.id }

            // The selection is cleared only after the ids have been collected, because clearing
            // first would empty selectedPoints and leave nothing to read.
            partSelector.clearSelection()

            parameterIds.forEach {
                partSelector.addSelected(it)
            }

            // This notifies the other views only after every addSelected call, so they refresh
            // once against the finished selection and not once per id.
            ea.completePack.updateManager.updateSelectionBySelectorSelected(
                this, true, true
            )
            ea.completePack.updateParameter()
            ea.completePack.repaintCanvas()

        } ?: UUOption.showInformation(
            Messages.translate("CUB3-0722")
        )
    }

    fun toggleHighlightDeformerChild(ctrl: CEAppCtrl) {
        // A shared developer setting is flipped, so the change reaches every canvas and not just
        // this document; the repaint shows it right away.
        AppSetting.developer.highLightDeformerChild =
            !AppSetting.developer.highLightDeformerChild

        ctrl.completePack.repaintCanvas()
    }

    fun toggleHideSelectedState(ctrl: CEAppCtrl) {
        // While the mesh editor is active, the flag is left unchanged and the canvas is not
        // repainted.
        if (ctrl.currentEditMode is CModelingEditMode_MeshEditor) {
            UUOption.showWarning(
                Messages.translate("CUB3-0013"),
                Messages.translate("CUBI-0003")
            )
            return
        }

        // This is a plain toggle on a shared setting, so two calls in a row restore the earlier
        // state.
        AppSetting.canvas.hideSelectedState = !AppSetting.canvas.hideSelectedState

        ctrl.completePack.repaintCanvas()
    }

    fun lockDefaultKeyform(ctrl: CEAppCtrl) {
        val doc = ctrl.currentDoc as? CModelingDocument ?: return

        // The guard runs after the document check, so a non-modeling document returns before the
        // guard is consulted; a blocked lock changes nothing and leaves the inspector as it was.
        if (ActionGuard.isBlocked(ActionGuard.defaultKeyformLock())) return
        doc.modelSource.setDefaultKeyformLocked(true)

        // The inspector is refreshed so it shows the new locked state of the default keyform.
        doc.completePack.updateInspector()
    }

}
