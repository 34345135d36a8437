package com.telvifen.cubism.appCtrlImpl

import app.text.Messages
import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.doc.IDocument
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.deformer.autoDeformerCreate.AutoDeformerCreator
import com.telvifen.cubism.doc.model.deformer.autoYure.AutoYureDeformer
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.doc.modeling.util.ReflectSettings
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.cubism.view.check.ViewStateGate
import com.telvifen.cubism.view.context.CEViewContext_FormAnimationView
import com.telvifen.cubism.view.context.actionManager.TransformActionPack
import com.telvifen.cubism.view.context.temporaryHandler.TemporaryHandlerType
import com.telvifen.cubism.view.context.temporaryHandler.warp.WarpGrid
import com.telvifen.cubism.view.palette.tool.toolMode.AToolMode
import com.telvifen.doc.IEditMode
import com.telvifen.util.UUOption
import com.telvifen.util.log.AppLogger

// Handlers that run editing actions on the modeling document and start the temporary handlers
// of the warp, scale and rotate tools.
object ModelingActions {

    private var toolMode: AToolMode? = null

    enum class AxisMode {
        HORIZONTAL,
        VERTICAL,
        BOTH,
        WITH_DIALOG,
        AXIS_FOR_MESH_EDIT
    }

    fun restoreOriginalShape2(ctrl: CEAppCtrl, document: IDocument?) {
        // Editing actions are refused in the form animation view with a message; every handler in
        // this object that starts with this check then returns early before the document is
        // consulted.
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showMessage(Messages.translate("CUB3-2246"))
            return
        }
        // A null document or an edit mode other than the main modeling mode leaves the action a
        // silent no-op.
        if (document == null) return

        val mode: IEditMode? = document.currentEditMode
        if (mode is CModelingEditMode_Main) {
            mode.restoreOriginalShape()
            // The inspector is refreshed before the canvas is repainted, so both show the changed
            // shape.
            ctrl.updateManager.updateInspector()
            ctrl.updateManager.repaintCanvas()
        }
    }

    fun resizeArtMeshWithScale2(ctrl: CEAppCtrl, document: IDocument?) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showMessage(Messages.translate("CUB3-2246"))
            return
        }
        if (document == null) return

        val mode: IEditMode? = document.currentEditMode
        if (mode is CModelingEditMode_Main) {
            mode.resizeArtMeshWithScale()
            ctrl.updateManager.updateInspector()
            ctrl.updateManager.repaintCanvas()
        }
    }

    fun updateDeformerShape(ctrl: CEAppCtrl, document: IDocument?) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showMessage(Messages.translate("CUB3-2246"))
            return
        }
        if (document == null) return

        val mode: IEditMode? = document.currentEditMode
        if (mode is CModelingEditMode_Main) {
            mode.updateDeformerOriginalShape()
            ctrl.updateManager.updateInspector()
            ctrl.updateManager.repaintCanvas()
        }
    }

    fun deleteDeformerShape(ctrl: CEAppCtrl, document: IDocument?) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showMessage(Messages.translate("CUB3-2246"))
            return
        }
        if (document == null) return

        val mode: IEditMode? = document.currentEditMode
        if (mode is CModelingEditMode_Main) {
            mode.deleteDeformerOriginalShape()
            ctrl.updateManager.updateInspector()
            ctrl.updateManager.repaintCanvas()
        }
    }

    fun autoCreateFaceDeformer2(ctrl: CEAppCtrl, document: IDocument?) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showMessage(Messages.translate("CUB3-2246"))
            return
        }
        if (document == null) return

        val mode: IEditMode? = document.currentEditMode
        if (mode is CModelingEditMode_Main) {
            mode.autoCreateFaceDeformer()
            ctrl.updateManager.updateInspector()
            ctrl.updateManager.repaintCanvas()
        }
    }

    fun autoMoveFaceDeformer2(ctrl: CEAppCtrl, document: IDocument?) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showMessage(Messages.translate("CUB3-2246"))
            return
        }
        if (document == null) return

        val mode: IEditMode? = document.currentEditMode
        if (mode is CModelingEditMode_Main) {
            mode.autoMoveFaceDeformer()
            ctrl.updateManager.updateInspector()
            ctrl.updateManager.repaintCanvas()
        }
    }

    fun autoBlend4Corner(ctrl: CEAppCtrl, document: IDocument?) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showMessage(Messages.translate("CUB3-2246"))
            return
        }
        if (document == null) return

        val mode: IEditMode? = document.currentEditMode
        if (mode is CModelingEditMode_Main) {
            mode.autoBlend_4Corner()
            ctrl.updateManager.updateInspector()
            ctrl.updateManager.repaintCanvas()
        }
    }

    fun applyAutoYure(ctrl: CEAppCtrl, document: IDocument?) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showMessage(Messages.translate("CUB3-2246"))
            return
        }
        if (document == null) return

        val mode: IEditMode? = document.currentEditMode
        if (mode is CModelingEditMode_Main) {
            // With no current model, no message is shown and nothing runs; the inspector and
            // canvas are not refreshed here.
            val mSource: CModel = mode.currentModel ?: return
            AutoYureDeformer.execute(mode.completePack, mSource, mode)
        }
    }

    fun createAutoDeformer(ctrl: CEAppCtrl, document: IDocument?) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showMessage(Messages.translate("CUB3-2246"))
            return
        }
        if (document == null) return

        val mode: IEditMode? = document.currentEditMode
        if (mode is CModelingEditMode_Main) {
            // Uses the document's model instance instead of the edit mode's current model; a null
            // instance ends the action silently.
            val currentInstance = mode.doc.modelSource.currentInstance ?: return
            AutoDeformerCreator(currentInstance, mode.completePack, mode).create()
        }
    }

    fun blendShapes(ctrl: CEAppCtrl, document: IDocument?) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showMessage(Messages.translate("CUB3-2246"))
            return
        }
        if (document == null) return

        // Blend, paste and copy also consult the view state gate, and return silently when it
        // blocks; the other shape actions here skip this check.
        if (ViewStateGate.isBlocked(ViewStateGate.currentState())) return
        val mode: IEditMode? = document.currentEditMode
        if (mode is CModelingEditMode_Main) {
            mode.blendShape()
            ctrl.updateManager.updateInspector()
            ctrl.updateManager.repaintCanvas()
        }
    }

    fun pasteShape2(ctrl: CEAppCtrl, document: IDocument?) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showMessage(Messages.translate("CUB3-2246"))
            return
        }
        if (document == null) return

        if (ViewStateGate.isBlocked(ViewStateGate.currentState())) return

        val mode: IEditMode? = document.currentEditMode
        if (mode is CModelingEditMode_Main) {
            mode.pasteShape()
            ctrl.updateManager.updateInspector()
            ctrl.updateManager.repaintCanvas()
        }
    }

    fun copyShape2(ctrl: CEAppCtrl, document: IDocument?) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showMessage(Messages.translate("CUB3-2246"))
            return
        }
        if (document == null) return

        if (ViewStateGate.isBlocked(ViewStateGate.currentState())) return
        val mode: IEditMode?
        if (document.currentEditMode is CModelingEditMode_Main) {
            // The earlier is-check proves the edit mode is non-null and of the main modeling mode,
            // so the !! and the later cast cannot fail.
            mode = document.currentEditMode!!
        } else {
            return
        }

        (mode as CModelingEditMode_Main).copyShape()
        ctrl.updateManager.updateInspector()
        ctrl.updateManager.repaintCanvas()
    }

    /** パック操作系 */
    fun handlePack(pack: CECompletePack) {
        // When the view state gate blocks, the action returns before any message is shown.
        if (ViewStateGate.isBlocked(ViewStateGate.currentState())) return
        // Unlike the other actions, this one refuses both the form animation view and any edit
        // mode other than the main modeling mode, and shows a different message for either case.
        if (pack.currentViewContext is CEViewContext_FormAnimationView ||
            pack.currentDoc?.currentEditMode !is CModelingEditMode_Main
        ) {
            UUOption.showMessage(Messages.translate("CUB3-0931"))
            return
        }

        ReflectSettings.execute(pack)
    }

    fun toggleAppSetting(){
        // Flips the stored flag, so two calls restore the original value.
        AppSetting.MultiPasteSetting.isDisplayMultiPasteShapeDialog = !AppSetting.MultiPasteSetting.isDisplayMultiPasteShapeDialog
    }

    fun startScaleHandler(ctrl: CEAppCtrl) {
        val pack = getCurrentActionPack(ctrl) ?: return
        pack.viewContext().temporaryHandlerManager.start(TemporaryHandlerType.SCALE, pack)
    }

    fun startRotateHandler(ctrl: CEAppCtrl) {
        val pack = getCurrentActionPack(ctrl) ?: return
        pack.viewContext().temporaryHandlerManager.start(TemporaryHandlerType.ROTATE, pack)
    }

    fun startFreeDeformHandler(ctrl: CEAppCtrl) {
        val pack = getCurrentActionPack(ctrl) ?: return
        pack.viewContext().temporaryHandlerManager.start(TemporaryHandlerType.FREE_DEFORM, pack)
    }

    fun startPerspectiveHandler(ctrl: CEAppCtrl) {
        val pack = getCurrentActionPack(ctrl) ?: return
        pack.viewContext().temporaryHandlerManager.start(TemporaryHandlerType.PERSPECTIVE, pack)
    }

    fun startWarpHandler(ctrl: CEAppCtrl) {
        val pack = getCurrentActionPack(ctrl) ?: return
        pack.viewContext().temporaryHandlerManager.start(TemporaryHandlerType.WARP, pack)
    }

    private fun getCurrentActionPack(ctrl: CEAppCtrl): TransformActionPack? {
        val completePack = ctrl.completePack

        // An action pack is only created while an edit mode is active
        completePack.currentEditMode ?: return null
        // The cast yields null for any view context whose action pack is not a
        // TransformActionPack, so the start methods then do nothing.
        return completePack.currentViewContext?.createActionPack(null, null) as? TransformActionPack
    }

    fun endTemporaryHandler(ctrl: CEAppCtrl) {
        val completePack = ctrl.completePack

        // Same preconditions as getCurrentActionPack: without an active edit mode or a transform
        // action pack, finish is never called.
        completePack.currentEditMode ?: return
        val pack = completePack.currentViewContext?.createActionPack(null, null) as? TransformActionPack ?: return

        pack.viewContext().temporaryHandlerManager.finish(pack)
    }

    fun startWarpHandlerMode(ctrl: CEAppCtrl) {
        val pack = getCurrentActionPack(ctrl) ?: return
        pack.viewContext().temporaryHandlerManager.start(TemporaryHandlerType.WARP_HANDLER, pack)
    }

    fun startPathHandler(ctrl: CEAppCtrl) {
        val pack = getCurrentActionPack(ctrl) ?: return
        pack.viewContext().temporaryHandlerManager.start(TemporaryHandlerType.PATH_HANDLER, pack)
    }

    fun warpTwiceRow(ctrl: CEAppCtrl) {
        applyWarpGrid(ctrl, WarpGrid.Division.twiceRow)
    }

    fun warpHalfRow(ctrl: CEAppCtrl) {
        applyWarpGrid(ctrl, WarpGrid.Division.halfRow)
    }

    fun warpTwiceColumn(ctrl: CEAppCtrl) {
        applyWarpGrid(ctrl, WarpGrid.Division.twiceColumn)
    }

    fun warpHalfColumn(ctrl: CEAppCtrl) {
        applyWarpGrid(ctrl, WarpGrid.Division.halfColumn)
    }

    /**
     * The division change is passed to the temporary handler manager along with the pack, so it
     * only applies where the current view context yields a TransformActionPack.
     */
    private fun applyWarpGrid(ctrl: CEAppCtrl, division: WarpGrid.Division) {
        val completePack = ctrl.completePack

        completePack.currentEditMode ?: return
        val pack = completePack.currentViewContext?.createActionPack(null, null) as? TransformActionPack ?: return

        pack.viewContext().temporaryHandlerManager.changeDivision(pack, division)
    }

    /** モデル画像テクスチャかアトラス画像テクスチャの表示切り替えのアクション */
    fun applyTextureInputMode(
        ctrl: CEAppCtrl,
        b1: Boolean? = null,
        source: CModelSource? = (ctrl.currentDoc as? CModelingDocument)?.modelSource
    ) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showMessage(Messages.translate("CUB3-2246"))
            return
        }
        // A null source, whether passed in or because the current document is not a
        // CModelingDocument, throws here instead of returning quietly the way changeTextureToAtlas
        // does.
        val modelSource: CModelSource = source ?: throw IllegalStateException("illegal_state : ")
        // An explicit b1 wins; otherwise the texture manager's own mode is used, and an unset mode
        // (null) counts as model-image mode.
        val isModelImageTextureMode: Boolean = b1 ?: (modelSource.textureManager.isTextureInputModelImageMode ?: true)
        if (isModelImageTextureMode) {
            switchTextureToModelImage(ctrl, modelSource)
        } else {
            changeTextureToAtlas(ctrl, modelSource)
        }
    }

    /** テクスチャをアトラスに切り替える */
    fun changeTextureToAtlas(
        ctrl: CEAppCtrl,
        source: CModelSource? = (ctrl.currentDoc as? CModelingDocument)?.modelSource
    ) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showMessage(Messages.translate("CUB3-2246"))
            return
        }
        // A null source is logged as an error and the action returns without touching the canvas.
        val model = source ?: (AppLogger.error("model is null")).let { return }

        model.textureManager.changeModelTextureInput_toAtlas()

        // The atlas hint is shown before the forced repaint, so the repainted canvas already
        // includes it.
        showAtlasHint(ctrl, false, 1)
        ctrl.completePack.repaintCanvas(true)
    }

}
