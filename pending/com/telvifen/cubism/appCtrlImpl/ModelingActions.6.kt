package com.telvifen.cubism.appCtrlImpl

import app.text.Messages
import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.doc.IDocument
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.deformer.ACDeformerSource
import com.telvifen.cubism.doc.model.drawable.ACDrawableSource
import com.telvifen.cubism.doc.model.id.CDeformerId
import com.telvifen.cubism.doc.model.id.CDrawableId
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.doc.modeling.CModelingEditMode_MeshEditor
import com.telvifen.cubism.view.context.CEViewContext_FormAnimationView
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.cubism.view.palette.deformer.ACCtrl_Deformer
import com.telvifen.cubism.view.palette.parameter.ParameterPaletteController
import com.telvifen.cubism.view.palette.parameter.ui.DoubleParameterRowWidget
import com.telvifen.cubism.view.palette.parameter.ui.SingleParameterRowWidget
import com.telvifen.cubism.view.palette.tool.toolMode.meshEditor.MeshSymmetry
import com.telvifen.type.CDeformerGuid
import com.telvifen.type.CDrawableGuid
import com.telvifen.util.UUOption
import java.util.ArrayList
import javax.swing.JTree

object ModelingActions {

    fun resetParameters(ctrl: CEAppCtrl) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformation(Messages.translate("CUB3-2246"))
            return
        }

        // The safe cast returns silently when the view is neither form animation nor modeling,
        // unlike the form animation case above, which shows a notice.
        val rModelingContext = ctrl.completePack.currentViewContext as? CEViewContext_ModelingView ?: return
        // Defaults are written first so that the palette refresh reads the reset values. Only
        // after that is the parameter set flagged as updated for the canvas and inspector refresh
        // below.
        rModelingContext.model.parameterSet.setDefaultValues()
        ParameterPaletteController.utils.refreshParameterValues(ctrl.completePack)
        rModelingContext.model.parameterSet.setUpdated()

        rModelingContext.completePack.updatePartPalette(true)
        rModelingContext.completePack.repaintCanvas()
        rModelingContext.completePack.updateManager.updateParameter(true)
        rModelingContext.completePack.updateManager.updateInspector()
    }

    fun resetPaletteRows(ctrl: CEAppCtrl) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformation(Messages.translate("CUB3-2246"))
            return
        }

        try {
            // Any failure while getting or resetting the palette rows is only printed, and the
            // action carries on without telling the user.
            val ctrl_row = ctrl.mainFrameCtrl.paletteCtrl_param.getPalette().getCtrl()
            ctrl_row.resetRows()
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    fun refreshPaletteRows(ctrl: CEAppCtrl) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformation(Messages.translate("CUB3-2246"))
            return
        }

        try {
            val ctrl_row = ctrl.mainFrameCtrl.paletteCtrl_param.getPalette().getCtrl()
            ctrl_row.refreshRows()
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    fun snapRowsToNearestKey(ctrl: CEAppCtrl) {
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformation(Messages.translate("CUB3-2246"))
            return
        }

        ctrl.mainFrameCtrl.paletteCtrl_param.getPalette().getCtrl().getRowWidgets().forEach {
            if (it is SingleParameterRowWidget) {
                it.mouseCurrentValue?.let { value ->
                    it.snapNearestKeyValue(value, 0f, false)
                }
            } else if (it is DoubleParameterRowWidget) {
                // The return@forEach skips only this row. A double row is snapped only when both
                // mouse values are present, and a missing value leaves the row unchanged.
                val defaultValue = it.mouseCurrentValue ?: return@forEach
                val defaultValue2 = it.mouseCurrentValueSec ?: return@forEach
                it.snapNearestKeyValue(defaultValue, defaultValue2, false)
            }
        }
    }

    // 選択中のオブジェクトの親デフォーマを選択する
    fun selectParentDeformers(ctrl: CEAppCtrl, selectEach: Boolean) {
        val rModelingContext = ctrl.completePack.currentViewContext as? CEViewContext_ModelingView?: return
        val rModelingDoc = ctrl.completePack.currentDoc as? CModelingDocument?: return
        val rMainEdit = rModelingDoc.currentEditMode as? CModelingEditMode_Main?: return
        val selectedGuids = rMainEdit.selector.selectedGuids
        val deformerList = selectedGuids.mapNotNull {
            // The bare return exits selectParentDeformers entirely, not just this lambda. One
            // selected guid with no source or no target deformer aborts the whole action before
            // the edit begins, so nothing is selected or refreshed.
            val selectedPcSource = rModelingDoc.modelSource.getObject(it) ?: return
            val guid = when (selectedPcSource) {
                is ACDrawableSource -> selectedPcSource.targetDeformerGuid
                is ACDeformerSource -> selectedPcSource.targetDeformerGuid
                else -> null
            } ?: return
            rModelingDoc.modelSource.getDeformerSource(guid)
        }

        // The edit from beginEdit to endEdit is recorded as a single selection step under the
        // CUBI-0401 label.
        rMainEdit.beginEdit(Messages.translate("CUBI-0401")).addSelectionEdit()
            val selection_list = deformerList.map { it.selection }
            if (selectEach) {
                for (select in selection_list) {
                    rMainEdit.selector.addSelection(select)
                }
            } else {
                rMainEdit.selector.clearAndAddAllSelected(selection_list)
            }

            // ルートのみが選択された場合はヒント表示
            if (selection_list.isEmpty()) {
                rModelingContext.showHint("[Root]", 3f, "AppCtrl_Modeling_rootDeformerSelected")
            }
        rMainEdit.endEdit()

        // This maps the chosen deformer sources to the view model objects. Ids with no view model
        // counterpart are dropped.
        val pcSelectedList = deformerList.mapNotNull {
            rModelingContext.model.getObject(it.id)
        }

        // パレットを更新
        ctrl.completePack.updateManager.updateSelectionBySelectorSelected(this, true, true)
        ctrl.completePack.updatePartPalette()
        ctrl.completePack.updateDeformerPalette()
        ctrl.completePack.updateInspector()
        ctrl.completePack.updateParameter(false)
        ctrl.forceRepaintCanvas()
    }

    /**
     * 選択中のデフォーマはツリーで展開し、その子を選択する。
     * 何も選択されていない場合は、Rootの直下のオブジェクトを選択する。
     */
    fun selectDrawablesAndDeformers(ctrl: CEAppCtrl) {
        // 選択中のオブジェクトを取得
        val doc = ctrl.completePack.currentDoc as? CModelingDocument?: return
        val mainEdit = doc.currentEditMode as? CModelingEditMode_Main?: return
        val pc_list = ArrayList<ACParameterControllableSource>()
        mainEdit.selector.selectedGuids.filter {
            it is CDrawableGuid || it is CDeformerGuid }.forEach {
            // A guid with no source in the model is skipped, so an unresolved selection does not
            // stop the other objects from being collected.
            pc_list.add(doc.modelSource.getObject(it) ?: return@forEach)
        }

        // ツリーコントローラーの取得
        val ctrl_def : ACCtrl_Deformer = ctrl.mainFrameCtrl.paletteCtrl_deformer.getPalette().getCtrl()
        val deformerTree: JTree = ctrl_def.getTreePanel().getTree()

        // The previous selection is cleared inside the recorded edit, so the clear and the new
        // selection form one step.
        mainEdit.beginEdit(Messages.translate("CUB3-4152")).addSelectionEdit()
        mainEdit.selector.clearSelection()

        if (pc_list.isNotEmpty()) {
            pc_list.forEach {

                // デフォーマは子供も処理する。
                when (it) {
                    is ACDeformerSource -> {
                        // The row index comes from the deformer palette's tree. A value of -1
                        // means the deformer has no visible row, so expansion is skipped but its
                        // children are still selected.
                        val index = ctrl_def.getRowIndex(it.guid)
                        if (index > -1) {
                            deformerTree.expandRow(index)
                        }
                        // A selected deformer is replaced by its direct children and is not kept
                        // in the selection itself. A deformer with no children adds nothing.
                        it.deformerChildren.forEach { child ->
                            mainEdit.selector.addSelected(child.id!!)
                        }
                    }
                    else -> {
                        mainEdit.selector.addSelected(it.id!!)
                    }
                }
            }
        // 選択がなければ、Rootの直下のみを選択する
        } else {
            // When nothing is selected, only the objects whose target is the root deformer are
            // chosen. Among these, only drawables and deformers are added, which matches the guid
            // filter used above.
            doc.modelSource.allObjects.filter { it.targetDeformerGuid == CDeformerGuid.rootGuid() }.forEach {
                if (it.id is CDrawableId || it.id is CDeformerId) {
                    mainEdit.selector.addSelected(it.id!!)
                }
            }
        }

        mainEdit.endEdit()

        // セレクターからPCリストを選択状態にする。
        ctrl.completePack.updateManager.updateSelectionBySelectorSelected(this, false, true, true)


        ctrl.completePack.updatePartPalette()
        ctrl.completePack.updateDeformerPalette(true)
        ctrl.completePack.updateInspector()
        ctrl.completePack.updateParameter(false)
        ctrl.forceRepaintCanvas()
    }

    /**
     * 選択中のオブジェクトがすべてデフォーマなら、デフォーマパレットのリストに反映する。
     */
    fun setDeformerPaletteList(ctrl: CEAppCtrl) {
        // The safe cast and the null check on the selector make this a silent no-op outside main
        // modeling edit mode.
        val rMainEdit = (ctrl.currentEditMode) as? CModelingEditMode_Main?: return
        val pc_list = rMainEdit.selector?.selectedObjects ?: return
        // 全部デフォーマでなければ、何もしない。
        if (!pc_list.all { it is ACDeformerSource }) {
            return
        }

        // デフォーマーリストを更新する。
        val ctrl_row: ACCtrl_Deformer = ctrl.mainFrameCtrl.paletteCtrl_deformer.getPalette().getCtrl()
        ctrl_row.getTreePanel().updateDeformerList(pc_list.map {it as ACDeformerSource})
    }

    enum class AxisMode {
        HORIZONTAL, VERTICAL, BOTH, WITH_DIALOG,
        AXIS_FOR_MESH_EDIT,
    }

    fun reflectAxis(ctrl: CEAppCtrl, s: IDocument?, axis: AxisMode) {
        // Form Animation View では実行不可
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformation(Messages.translate("CUB3-2246"))
            return
        }
        val editMode = (s ?: return).currentEditMode
        // The symmetry check runs before the edit-mode dispatch. Because of this, the CUB3-3121
        // notice is shown even when the edit mode is neither of the two handled below.
        if (axis == AxisMode.AXIS_FOR_MESH_EDIT &&
            MeshSymmetry.isSymmetryActive(editMode).not()) {
            UUOption.showInformation(Messages.translate("CUB3-3121"))
            return
        }
        when {
            editMode is CModelingEditMode_Main -> {
                editMode.reflect(axis)
                ctrl.updateManager.updateInspector()
                ctrl.updateManager.repaintCanvas()
            }
            editMode is CModelingEditMode_MeshEditor -> {
                editMode.reflect(axis)
                ctrl.updateManager.updateInspector()
                ctrl.updateManager.repaintCanvas()
            }
        }
    }

    fun mergeMeshEditor(ctrl: CEAppCtrl, s: IDocument?) {
        // Form Animation View では実行不可
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformation(Messages.translate("CUB3-2246"))
            return
        }
        val editMode = (s ?: return).currentEditMode
        (editMode as? CModelingEditMode_MeshEditor)?.let {
            it.merge()
            ctrl.updateManager.updateInspector()
            ctrl.updateManager.repaintCanvas()
        }
    }

    fun expandWarpDeformer2(ctrl: CEAppCtrl, s: IDocument?) {
        // Form Animation View では実行不可
        if (ctrl.currentViewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformation(Messages.translate("CUB3-2246"))
            return
        }
        val editMode = (s ?: return).currentEditMode
        (editMode as? CModelingEditMode_Main)?.let {
            it.expandWarpDeformer()
            ctrl.updateManager.updateInspector()
            ctrl.updateManager.repaintCanvas()
        }
    }
}
