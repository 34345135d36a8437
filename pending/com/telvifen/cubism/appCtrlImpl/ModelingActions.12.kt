package com.telvifen.cubism.appCtrlImpl

import app.text.Messages
import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.appCtrlImpl.ui.CanvasSizeUi.AnchorLayout
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.doc.modeling.util.ModelingViewUtil
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.cubism.view.ViewStateSupport.ViewStateGate
import com.telvifen.cubism.view.context.CEViewContext
import com.telvifen.cubism.view.context.CEViewContext_FormAnimationView
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.cubism.view.context.CEViewContext_SceneView
import com.telvifen.cubism.view.context.boundingBox.BoundingBoxDrawEntity
import com.telvifen.cubism.view.palette.tool.toolMode.AToolMode
import com.telvifen.cubism.view.palette.tool.toolMode.artPath.ToolGroup_ArtPath
import com.telvifen.graphics.CImageCanvas
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.ui.window.BoundsKeyManager
import com.telvifen.ui.window.WindowShowHelper
import com.telvifen.undo.GroupUndo
import com.telvifen.undo.SimpleUndo
import com.telvifen.util.GuiUtils
import com.telvifen.util.UUOption

import java.awt.Component

import javax.swing.JOptionPane

object ModelingActions {

    /**
     * Nothing in this object reads or writes this field.
     */
    private var toolMode: AToolMode? = null

    enum class FlipType {
        HORIZONTAL,
        VERTICAL,
        BOTH,
        WITH_DIALOG,
        AXIS_FOR_MESH_EDIT
    }

    //==========================================================================
    // ArtPath.
    //==========================================================================

    /**
     * アートパスの操作点の幅の変更
     */
    fun editArtPathControlPointWidth(ctrl: CEAppCtrl, width: Float) {
        // Editing is refused in the form animation view, and an information message is shown
        // instead of silently doing nothing.
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformation(Messages.translate("CUB3-2246"))
            return
        }

        // If the current document is not a modeling document, or the mode is not the main edit
        // mode, the method returns without any message.
        val doc: CModelingDocument = ctrl.completePack.currentDoc as? CModelingDocument ?: return
        val mainMode: CModelingEditMode_Main = doc.currentEditMode as? CModelingEditMode_Main ?: return

        mainMode.command_editWidthArtPathControlPoint(ctrl.completePack, width)

        // The inspector is refreshed after the command so that it shows the new width.
        mainMode.completePack.updateInspector()
    }

    /**
     * アートメッシュの色をピック
     */
    fun pickArtMeshColorForArtPath(ctrl: CEAppCtrl) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformation(Messages.translate("CUB3-2246"))
            return
        }

        // The modeling view is required only as a precondition. Any other view makes the method
        // return without running the command.
        val modelingView: CEViewContext_ModelingView = ctrl.completePack.currentViewContext as? CEViewContext_ModelingView ?: return
        val doc: CModelingDocument = ctrl.completePack.currentDoc as? CModelingDocument ?: return
        val mainEditMode: CModelingEditMode_Main = doc.currentEditMode as? CModelingEditMode_Main ?: return

        mainEditMode.command_pickArtMeshColorForArtPath(ctrl.completePack)
    }

    /**
     * アートメッシュの透明度をピック
     */
    fun pickArtMeshAlphaForArtPath(ctrl: CEAppCtrl) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformation(Messages.translate("CUB3-2246"))
            return
        }

        val modelingView: CEViewContext_ModelingView = ctrl.completePack.currentViewContext as? CEViewContext_ModelingView ?: return
        val doc: CModelingDocument = ctrl.completePack.currentDoc as? CModelingDocument ?: return
        val mainEditMode: CModelingEditMode_Main = doc.currentEditMode as? CModelingEditMode_Main ?: return

        mainEditMode.command_pickArtMeshAlphaForArtPath(ctrl.completePack)
    }

    /**
     * 線幅の推定
     */
    fun estimateLineWidth(ctrl: CEAppCtrl) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformation(Messages.translate("CUB3-2246"))
            return
        }

        val modelingView: CEViewContext_ModelingView = ctrl.completePack.currentViewContext as? CEViewContext_ModelingView ?: return
        val doc: CModelingDocument = ctrl.completePack.currentDoc as? CModelingDocument ?: return
        val mainEditMode: CModelingEditMode_Main = doc.currentEditMode as? CModelingEditMode_Main ?: return

        mainEditMode.command_estimateLineWidth(ctrl.completePack)
    }

    /**
     * アートメッシュの線情報をピック
     */
    fun pickArtMeshLineInfo(ctrl: CEAppCtrl) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformation(Messages.translate("CUB3-2246"))
            return
        }

        val modelingView: CEViewContext_ModelingView = ctrl.completePack.currentViewContext as? CEViewContext_ModelingView ?: return
        val doc: CModelingDocument = ctrl.completePack.currentDoc as? CModelingDocument ?: return
        val mainEditMode: CModelingEditMode_Main = doc.currentEditMode as? CModelingEditMode_Main ?: return

        mainEditMode.command_pickArtMeshLineInfo(ctrl.completePack)
    }

    /**
     * アートパスの操作点の補正
     */
    fun calibrateArtPathCtrlPoint(ctrl: CEAppCtrl) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformation(Messages.translate("CUB3-2246"))
            return
        }

        val modelingView: CEViewContext_ModelingView = ctrl.completePack.currentViewContext as? CEViewContext_ModelingView ?: return
        val doc: CModelingDocument = ctrl.completePack.currentDoc as? CModelingDocument ?: return
        val mainEditMode: CModelingEditMode_Main = doc.currentEditMode as? CModelingEditMode_Main ?: return

        mainEditMode.command_calibrateArtPathCtrlPoint(ctrl.completePack)
    }


    /**
     * 選択されているアートメッシュに対して近傍の制御点を追加する
     */
    fun addNearCtrlPointForSelectedArtMesh(ctrl: CEAppCtrl) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformation(Messages.translate("CUB3-2246"))
            return
        }

        val modelingView: CEViewContext_ModelingView = ctrl.completePack.currentViewContext as? CEViewContext_ModelingView ?: return
        val doc: CModelingDocument = ctrl.completePack.currentDoc as? CModelingDocument ?: return
        val mainEditMode: CModelingEditMode_Main = doc.currentEditMode as? CModelingEditMode_Main ?: return

        mainEditMode.command_addNearCtrlPointForSelectedArtMeshCounter(ctrl.completePack)
    }

    fun insertInterArtPathPointsToAll(ctrl: CEAppCtrl) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformation(Messages.translate("CUB3-2246"))
            return
        }

        val modelingView: CEViewContext_ModelingView = ctrl.completePack.currentViewContext as? CEViewContext_ModelingView ?: return
        val doc: CModelingDocument = ctrl.completePack.currentDoc as? CModelingDocument ?: return
        val mainEditMode: CModelingEditMode_Main = doc.currentEditMode as? CModelingEditMode_Main ?: return

        mainEditMode.command_insertInterArtPathPoints_toAll(ctrl.completePack)
    }

    fun insertInterArtPathPointsToSelected(ctrl: CEAppCtrl) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformation(Messages.translate("CUB3-2246"))
            return
        }

        val modelingView: CEViewContext_ModelingView = ctrl.completePack.currentViewContext as? CEViewContext_ModelingView ?: return
        val doc: CModelingDocument = ctrl.completePack.currentDoc as? CModelingDocument ?: return
        val mainEditMode: CModelingEditMode_Main = doc.currentEditMode as? CModelingEditMode_Main ?: return

        mainEditMode.command_insertInterArtPathPoints_toSelectedPoints(ctrl.completePack)
    }

    fun genControllerExtensionByArtPath(ctrl: CEAppCtrl) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformation(Messages.translate("CUB3-2246"))
            return
        }

        val modelingView: CEViewContext_ModelingView = ctrl.completePack.currentViewContext as? CEViewContext_ModelingView ?: return
        val doc: CModelingDocument = ctrl.completePack.currentDoc as? CModelingDocument ?: return
        val mainEditMode: CModelingEditMode_Main = doc.currentEditMode as? CModelingEditMode_Main ?: return

        // モデリングツールのアートパスの処理を呼ぶ.
        ToolGroup_ArtPath.genControllerExtensionByArtPath(mainEditMode.completePack)
    }


    //==========================================================================
    // View Context.
    //==========================================================================

    fun applyModelingViewContext(newViewContext: CEViewContext?) {
        // While the view state gate is busy, the request is dropped, not queued.
        if (ViewStateGate.isBusy(ViewStateGate.currentState())) return
        ModelingViewUtil.applyViewContext(newViewContext)
    }

    fun releaseModelingViewContext(viewContext: CEViewContext?) {
        if (ViewStateGate.isBusy(ViewStateGate.currentState())) return
        ModelingViewUtil.releaseViewContext(viewContext)
    }

    fun refreshModelingViewContext(newViewContext: CEViewContext?) {
        // Refresh and reset check the form animation view first, so that message shows even while
        // the gate is busy.
        if (newViewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformation(Messages.translate("CUB3-2246"))
            return
        }
        if (ViewStateGate.isBusy(ViewStateGate.currentState())) return
        ModelingViewUtil.refreshViewContext(newViewContext)
    }

    fun resetModelingViewContext(newViewContext: CEViewContext?) {
        if (newViewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformation(Messages.translate("CUB3-2246"))
            return
        }
        if (ViewStateGate.isBusy(ViewStateGate.currentState())) return
        ModelingViewUtil.resetViewContext(newViewContext)
    }


    //==========================================================================
    // BoundingBox Hiding.
    //==========================================================================

    /**
     * バウンディングボックスの一時的な非表示化
     */
    fun toggleBoundingBoxTemporaryHiding(viewContext: CEViewContext?) {

        var entityObj: Any? = null

        viewContext.let { view ->
            when (view) {
                is CEViewContext_ModelingView -> {
                    entityObj = view.drawImpl.boundingBoxEntity()
                }
                is CEViewContext_SceneView -> {
                    entityObj = view.eBoundingBox
                }
                else -> {}
            }
        }

        // If the view is neither a modeling nor a scene view, entityObj stays null and the method
        // returns without repainting.
        val entity = entityObj as BoundingBoxDrawEntity? ?: return

        val boundingBox = entity.lastBoundingBox
        // A missing hiding flag counts as false, so the first toggle hides the box. If there is no
        // lastBoundingBox, nothing changes but the canvas is still repainted.
        boundingBox?.temporaryHiding = !(entity.lastBoundingBox?.temporaryHiding ?: false)

        viewContext?.repaintCanvas()
    }


    //==========================================================================
    // Popup Hovering.
    //==========================================================================

    /**
     * ポップアップホバリング
     */
    fun toggleShowPopupHoveringObject() {
        // This flips the shared app setting, so the change applies to every canvas, not just the
        // current view.
        val b = !AppSetting.canvas.isShowPopupHoveringObject
        AppSetting.canvas.isShowPopupHoveringObject = b
    }

    //==========================================================================
    // Canvas Size.
    //==========================================================================

    /**
     * キャンバスサイズの変更
     */
    fun changeCanvasSize(ctrl: CEAppCtrl) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformation(Messages.translate("CUB3-2246"))
            return
        }

        val viewContext: CEViewContext? = ctrl.currentViewContext
        val modelingView = viewContext as? CEViewContext_ModelingView

        val doc =
            if (modelingView != null) {
                modelingView.doc
            } else {
                null
            }

        val baseEditMode = modelingView?.let { doc?.currentEditMode }

        // The edit mode is null when the view is not a modeling view, when there is no document,
        // or when the mode is not the main one. In all of these cases a message is shown and
        // nothing changes.
        val editMode: CModelingEditMode_Main = baseEditMode as? CModelingEditMode_Main ?: run {
            UUOption.showInformation(Messages.translate("CUB3-0931"))
            return
        }

        // Dialog.
        val document: CModelingDocument = editMode.doc
        val modelSource = document.modelSource
        // The dialog reads sizes from this copy, so the live canvas is untouched unless the dialog
        // is approved.
        val canvasSource: CImageCanvas = modelSource.canvas.copy() as CImageCanvas

        // Sizes are captured before the canvas is resized because calcOffsetX and calcOffsetY need
        // the original width and height.
        val srcWidth: Int = canvasSource.pixelWidth
        val srcHeight: Int = canvasSource.pixelHeight

        val dialog: AnchorLayout = AnchorLayout(GuiUtils.getTopFrame(), false)
        dialog.setupLayout()
        dialog.setCanvasSize(canvasSource.pixelWidth, canvasSource.pixelHeight)
        dialog.pack()
        WindowShowHelper.showSized(dialog, BoundsKeyManager.BoundsKey.AppCtrl_Modeling_3, dialog.width, dialog.height)
        if (dialog.isApproved()) {
            val newWidth: Int = dialog.resultWidth()
            val newHeight: Int = dialog.resultHeight()

            // Undo.
            val undo: GroupUndo = editMode.beginEdit("Change Canvas Size")
            // The canvas is recorded in the undo group before its pixel size is overwritten below,
            // so undo can restore it.
            undo += SimpleUndo("canvas", modelSource.canvas)

            // This is called before pixelWidth and pixelHeight are assigned, so both sizes are set
            // before the canvas fields change.
            CImageCanvas.setPixelSizeForConvert(newWidth, newHeight)
            (modelSource).also { source ->
                source.canvas.pixelWidth = newWidth
                source.canvas.pixelHeight = newHeight
            }

            // オフセット分モデルを移動.
            val info: AnchorLayout.Anchor = dialog.anchor()
            val cx_offset: Double =
                calcOffsetX(info, srcWidth, newWidth)
            val cy_offset: Double =
                calcOffsetY(info, srcHeight, newHeight)
            // Zero offset means the model stays in place, so resizeModel is skipped and no extra
            // entry is added to the undo group.
            if (cx_offset != 0.0 || cy_offset != 0.0) {
                try {
                    // A non-null modelingView is certain here, since editMode is only non-null
                    // when modelingView was non-null.
                    modelSource.handler.resizeModel(
                        modelingView!!.model, 1.0f,
                        GVector2(cx_offset.toFloat(), cy_offset.toFloat()), GVector2(),
                        undo)
                } catch (ngre: Exception) {
                    ngre.printStackTrace()
                    JOptionPane.showMessageDialog(GuiUtils.getTopFrame() as Component,
                            Messages.translate("CUBI-1742") + ngre.localizedMessage)
                }
            }

            // Undo.
            editMode.endEdit { DocumentSizeUpdater(document, ctrl).invoke(it) }
        }

        // This runs even when the dialog is cancelled, so the modified time changes without an
        // edit.
        document.updateLastModifiedTime()
    }
}
