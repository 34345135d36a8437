package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.ActionIds
import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.appCtrlImpl.ui.dialog.SearchAndReplaceDialog
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.doc.modeling.ui.guide.CGuide_Modeling
import com.telvifen.cubism.doc.modeling.ui.guide.GuideHelper
import com.telvifen.cubism.doc.selection.ACParameterControllableSelection
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.view.context.CEViewContext_FormAnimationView
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.cubism.view.palette.tool.toolMode.AToolMode
import com.telvifen.cubism.view.check.ViewStateGate
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.ui.window.CWindow
import com.telvifen.util.GuiUtils
import com.telvifen.util.UUOption
import jp.lanlanex.util.InputDialogs
import app.text.Messages
import unnamed.ModeSwitcher

// This part of the object holds the menu actions that work on modeling documents:
// scaling, guide placement, art path generation, and pack flag handling.
object ModelingActions {

    private var currentToolMode: AToolMode? = null

    /**
     * Must be initialised before openGuideDialog is called, or accessing it throws.
     */
    private lateinit var guideDialog: GuideHelper

    /**
     * Must be initialised before openSearchAndReplaceDialog is called, or accessing it throws.
     */
    private lateinit var dialogHelper: SearchAndReplaceDialog

    /**
     * モデルのスケールを変更する。
     */
    fun scaleModel(ctrl: CEAppCtrl) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformation(Messages.translate("CUB3-2246"))
            return
        }

        // A blocked view state ends the action silently, without the information message shown for
        // the wrong view.
        if (ViewStateGate.isBlocked(ViewStateGate.currentState()))
        {
            return
        }

        val modelingViewContext: CEViewContext_ModelingView?
        val context = ctrl.currentViewContext
        modelingViewContext = context as? CEViewContext_ModelingView

        // Resizing is only offered in the main modeling edit mode; any other mode, or a view that
        // is not a modeling view, gets the information message instead.
        val editMode = modelingViewContext?.doc?.currentEditMode as? CModelingEditMode_Main

        if (editMode == null)
        {
            UUOption.showInformation(Messages.translate("CUB3-0931"))
            return
        }

        val editMode_main = editMode
        val doc = editMode_main.doc

        // A null result means the dialog was cancelled, and the method returns without resizing or
        // touching the modified time.
        val strLastValue = InputDialogs.showNumberInputDialog(
            GuiUtils.getTopFrame(),
            Messages.translate("CUBI-0460"),
            false, 2, "100",
            1, 5000
        ) ?: return


        // The dialog returns a percentage limited to 1..5000, so the factor runs from 0.01 to 50;
        // for example "150" gives 1.5 and the default "100" leaves the size unchanged.
        val scale = strLastValue.toDouble() * 0.01

        // The non-null assertion holds because editMode could only be found through
        // modelingViewContext, so reaching this line means the cast succeeded.
        doc.modelSource.handler.resizeDocument(
            ctrl.completePack,
            editMode_main,
            modelingViewContext!!.model,
            scale.toFloat()
        )
        // The modified time is updated only after the resize call returns, so a resize that throws
        // leaves it as it was.
        doc.updateLastModifiedTime()
    }

    fun openGuideDialog(ctrl: CEAppCtrl) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformation(Messages.translate("CUB3-2246"))
            return
        }

        val modelingViewContext: CEViewContext_ModelingView?
        val context = ctrl.currentViewContext
        modelingViewContext = context as? CEViewContext_ModelingView

        if (modelingViewContext != null){
            guideDialog.show(ctrl.mainFrameCtrl.mainFrame as CWindow, modelingViewContext.completePack)
        } else {
            UUOption.showInformation(Messages.translate("CUB3-0931"))
        }
    }

    /**
     * Only HORIZONTAL, VERTICAL and BOTH have labels; the other values are not used by the methods
     * in this object.
     */
    enum class AxisMode {
        HORIZONTAL,           // 水平
        VERTICAL,             // 垂直
        BOTH,                 // 水平/垂直
        WITH_DIALOG,
        AXIS_FOR_MESH_EDIT
    }

    fun addGuides(map: Map<Any, Any?>, ctrl: CEAppCtrl, horizontal: Boolean, vertical: Boolean) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformation(Messages.translate("CUB3-2246"))
            return
        }

        val viewContext: CEViewContext_ModelingView?
        val context = ctrl.completePack.currentViewContext
        viewContext = context as? CEViewContext_ModelingView

        if (viewContext == null) return

        // An explicit position in the map takes priority, and the last action position is the
        // fallback; with neither, no edit is begun and nothing is added.
        var addGuidPosition = map["addGuidPosition"] as? GVector2
        if (addGuidPosition == null) {
            val pack = viewContext._lastActionPack
            addGuidPosition = pack?.lastPosition()
            if (addGuidPosition == null) {
                return
            }
        }

        // Both guides share one edit, so a single undo removes the horizontal and the vertical
        // guide together. The undo handle may be null when there is no current edit mode, and it
        // is passed on as it is.
        val undo = ctrl.completePack.currentEditMode?.beginEdit(Messages.translate("CUB3-1883"))

        if (horizontal) {
            // A horizontal guide is fixed by its y coordinate and a vertical guide by its x
            // coordinate.
            GuideHelper.addGuide(ctrl.completePack, CGuide_Modeling.GuideType.HORIZONTAL, addGuidPosition.y, undo)
        }
        if (vertical) {
            GuideHelper.addGuide(ctrl.completePack, CGuide_Modeling.GuideType.VERTICAL, addGuidPosition.x, undo)
        }

        // Closes the edit opened above; this must run even when neither flag is set, so that the
        // begin and end calls stay paired.
        ctrl.completePack.currentEditMode?.endEdit()
    }

    // 中央に追加
    fun addCenterGuides(ctrl: CEAppCtrl) {
        // Unlike the other actions, any view that is not a modeling view also gets the form
        // animation message here.
        if (ctrl.currentViewContext !is CEViewContext_ModelingView
            || ctrl.currentViewContext is CEViewContext_FormAnimationView
        ) {
            UUOption.showInformation(Messages.translate("CUB3-2246"))
            return
        }

        val viewContext: CEViewContext_ModelingView?
        val context = ctrl.currentViewContext
        viewContext = context as? CEViewContext_ModelingView

        if (viewContext == null) return

        val doc = viewContext.doc ?: return

        val undo = ctrl.completePack.currentEditMode?.beginEdit(
            Messages.translateText("中央にガイドを追加")
        )

        // The centre is half the canvas size in pixels; a 1024 by 768 canvas gets a horizontal
        // guide at y = 384 and a vertical one at x = 512.
        GuideHelper.addGuide(
            ctrl.completePack,
            CGuide_Modeling.GuideType.HORIZONTAL,
            doc.modelSource.canvas.pixelHeight.toFloat() / 2,
            undo
        )
        GuideHelper.addGuide(
            ctrl.completePack,
            CGuide_Modeling.GuideType.VERTICAL,
            doc.modelSource.canvas.pixelWidth.toFloat() / 2,
            undo
        )
        ctrl.completePack.currentEditMode?.endEdit()
    }

    /* 選択点にガイドを追加 */
    fun addGuidesAtSelectedPoints(ctrl: CEAppCtrl) {
        if (ctrl.currentViewContext !is CEViewContext_ModelingView
            || ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformation(Messages.translate("CUB3-2246"))
            return
        }

        val pack = ctrl.completePack
        // Reaching this action outside the main modeling edit mode is treated as a broken state
        // and throws, rather than showing a message.
        val editMode = ctrl.currentDoc?.currentEditMode as? CModelingEditMode_Main ?: throw IllegalStateException("illegal state : ${pack.currentEditMode}")
        val selector = editMode.selector

        val selectedList_param: List<ACParameterControllableSelection> = selector.selected
        val selectedParam = selector.selectedObjects
        // With nothing selected the loop is skipped and no edit is begun.
        if (selectedList_param.isNotEmpty()) {

            for (source in selectedParam) {
                // 対応するSelextionのPointを取得
                val selection = selectedList_param.firstOrNull { it == source.paramSelection } ?: continue

                val model = (pack.currentViewContext!! as CEViewContext_ModelingView).model
                val obj = model.getObject(source.guid)
                val keyform = obj?.currentKeyform

                val editMode = pack.currentEditMode ?: throw IllegalStateException("illegal_state : ")
                // One edit is opened for each selected object, and all of its points share it, so
                // undo removes that object's guides as a group.
                val undo = editMode.beginEdit(Messages.translate("CUB3-1714")) ?: throw IllegalStateException("illegal_state : ")
                for (pointRef in selection.pointSelector.selectedPoints) {
                    // With a current keyform the point is read from its position on the canvas,
                    // otherwise the stored position of the point reference is used. The assertion
                    // expects every selected point to have a compatible point in the keyform.
                    val pos = if (keyform != null) {
                        val currentPoint = keyform.getCompatiblePointRefEx(pointRef, model)!!
                        currentPoint.posOnCanvas()
                    } else {
                        pointRef.pos
                    }

                    // Each point gets a fresh map that carries its position and the shared undo,
                    // and both guide actions are dispatched with it.
                    val mapData = hashMapOf<Any?, Any?>()
                    mapData["addGuidPosition"] = pos
                    mapData["GroupUndo"] = undo

                    pack.actionPerformed(ActionIds.addHorizontalGuideAction(), mapData)
                    pack.actionPerformed(ActionIds.addVerticalGuideAction(), mapData)
                }
                pack.currentEditMode?.endEdit()
            }
        }
    }

    /**
     * モデリングビューのダイアログを表示する。
     */
    fun openSearchAndReplaceDialog(ctrl: CEAppCtrl) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformation(Messages.translate("CUB3-2246"))
            return
        }

        val modelingViewContext: CEViewContext_ModelingView?
        val context = ctrl.currentViewContext
        modelingViewContext = context as? CEViewContext_ModelingView

        if (modelingViewContext != null){
            dialogHelper.show(ctrl.mainFrameCtrl.mainFrame as CWindow, modelingViewContext.completePack)
        } else {
            UUOption.showInformation(Messages.translate("CUB3-0931"))
            return
        }
    }


    /**
     * アートパスを個別に生成するコマンドを実行
     */
    fun generateArtPathIndividually(ctrl: CEAppCtrl) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformation(Messages.translate("CUB3-2246"))
            return
        }

        val viewContext: CEViewContext_ModelingView?
        val context = ctrl.completePack.currentViewContext
        viewContext = context as? CEViewContext_ModelingView

        if (viewContext == null) return

        // Every condition up to here ends the command silently, with no message, except the form
        // animation check.
        val doc = ctrl.completePack.currentDoc as? CModelingDocument ?: return

        val currentEditMode = doc.currentEditMode as? CModelingEditMode_Main ?: return
        currentEditMode.command_generateArtPath_indivisually(ctrl.completePack)
    }

    /**
     * アートパスをまとめて生成するコマンドを実行
     */
    fun generateArtPathCollectively(ctrl: CEAppCtrl) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformation(Messages.translate("CUB3-2246"))
            return
        }

        val viewContext: CEViewContext_ModelingView?
        val context = ctrl.completePack.currentViewContext
        viewContext = context as? CEViewContext_ModelingView

        if (viewContext == null) return

        val doc = ctrl.completePack.currentDoc as? CModelingDocument ?: return

        val currentEditMode = doc.currentEditMode as? CModelingEditMode_Main ?: return
        currentEditMode.command_generateArtPath_collect(ctrl.completePack)
    }

    /**
     * アートメッシュの輪郭にフィットさせるコマンドを実行
     */
    fun fitArtMeshContour(ctrl: CEAppCtrl) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformation(Messages.translate("CUB3-2246"))
            return
        }

        val viewContext: CEViewContext_ModelingView?
        val context = ctrl.completePack.currentViewContext
        viewContext = context as? CEViewContext_ModelingView

        if (viewContext == null) return

        val doc = ctrl.completePack.currentDoc as? CModelingDocument ?: return

        val currentEditMode = doc.currentEditMode as? CModelingEditMode_Main ?: return
        currentEditMode.command_fitArtMeshContour(ctrl.completePack)
    }

    /**
     * 線の情報を取得するダイアログを開くコマンドを実行
     */
    fun openLineInfoPickDialog(ctrl: CEAppCtrl) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformation(Messages.translate("CUB3-2246"))
            return
        }

        val viewContext: CEViewContext_ModelingView?
        val context = ctrl.completePack.currentViewContext
        viewContext = context as? CEViewContext_ModelingView

        if (viewContext == null) return

        val doc = ctrl.completePack.currentDoc as? CModelingDocument ?: return

        val currentEditMode = doc.currentEditMode as? CModelingEditMode_Main ?: return
        currentEditMode.command_openLineInfoPickDialog(ctrl.completePack)
    }

    /**
     * The form animation check looks at the pack's view context, because these flag actions
     * receive a pack rather than the controller.
     */
    fun applyPackFlag(pack: CECompletePack, flag: Boolean) {
        if (pack.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformation(Messages.translate("CUB3-2246"))
            return
        }

        ModeSwitcher.applyFlag(pack, flag)
    }

    fun revertPackFlag(pack: CECompletePack, flag: Boolean) {
        if (pack.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformation(Messages.translate("CUB3-2246"))
            return
        }

        ModeSwitcher.revertFlag(pack, flag)
    }

    /**
     * アートパスのブラシ設定ダイアログを表示するコマンドを実行
     */
    fun showArtPathBrushSettingDialog(ctrl: CEAppCtrl) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformation(Messages.translate("CUB3-2246"))
            return
        }

        val viewContext: CEViewContext_ModelingView?
        val context = ctrl.completePack.currentViewContext
        viewContext = context as? CEViewContext_ModelingView

        if (viewContext == null) return

        val doc = ctrl.completePack.currentDoc as? CModelingDocument ?: return

        val currentEditMode = doc.currentEditMode as? CModelingEditMode_Main ?: return
        currentEditMode.command_showArtPathBrushSettingDialog(ctrl.completePack)
    }
}
