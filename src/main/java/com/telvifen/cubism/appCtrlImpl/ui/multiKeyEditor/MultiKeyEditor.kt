/*
 * Runs the multi-key editing dialog: a key-parameter panel beside a view controller, with an OK
 * that applies the edits as one undoable step. A change in either pane calls refreshSelection.
 * That method rebuilds an AtlasResult from the selector's current non-glue selection and passes it
 * to the view controller. On confirm, undo entries and a copy of the parameter set are recorded
 * first. Then viewCtrl.applyEdits runs, each selected object is verified, and the parameter values
 * from just before applying are restored. The edit ends, and a part-palette refresh is scheduled.
 */
package com.telvifen.cubism.appCtrlImpl.ui.multiKeyEditor

import app.text.Messages
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.affecter.glue.CGlueSource
import com.telvifen.cubism.doc.model.param.CParameterSet
import com.telvifen.cubism.doc.model.param.CParameterSource
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.cubism.view.palette.parameter.CEPaletteCtrl_Param
import com.telvifen.ui.container.layout.FillPolicy
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.window.BoundsKeyManager
import com.telvifen.ui.window.OkCancelDialog
import com.telvifen.ui.window.WindowShowHelper
import com.telvifen.undo.SimpleUndo
import com.telvifen.util.GuiUtils
import com.telvifen.util.UUOption
import com.telvifen.util.UiThreads
import java.awt.Dialog

class MultiKeyEditor(
    private val view: CEViewContext_ModelingView,
    val editMode: CModelingEditMode_Main,
    val model: CModel,
    val selectedObjects: List<ACParameterControllableSource>,
    private val selectedObjectParameters: List<CParameterSource>,
    private val viewCtrlParam: CEPaletteCtrl_Param.ViewCtrlParam
) {

    internal val completePack: CECompletePack = editMode.completePack

    private val dialog: OkCancelDialog = OkCancelDialog(
        Messages.instance.translate("CUB3-1571"),
        false,
        GuiUtils.getActiveCFrame()?.jWindow
    )
    /**
     * This flag only goes from false to true. Once a refresh sees a keyed parameter, later
     * refreshes skip the check.
     */
    private var changed = false

    private val keyParameterPanel = KeyParameterPanel(model, selectedObjectParameters, viewCtrlParam)
    private val viewCtrl = MultiKeyEditorViewCtrl(keyParameterPanel)

    private fun refreshSelection() {
        val selected = editMode.selector.selectedObjects.filterNot { it is CGlueSource }
        // With nothing selected apart from glue, an information message is shown and the view
        // controller keeps its previous selection.
        if (selected.isEmpty()) {
            UUOption.instance.showInformation(Messages.instance.translate("CUB3-1421"))
            return
        }

        val result = AtlasResult.create(selected, keyParameterPanel)
        viewCtrl.setSelection(result)
        if (!changed) {
            changed = AtlasResult.containsKeyedParameter(selected)
        }
    }

    /**
     * Подготовить диалог
     * @return true, если диалог может быть нормально отображен
     */
    private fun buildDialog(): Boolean {
        // The panel's constructor already ran applyAllKeySelected while onChange was null, so this
        // is the first point where panel changes trigger a refresh.
        keyParameterPanel.onChange = {
            refreshSelection()
        }
        val parameterPanel = keyParameterPanel.container

        viewCtrl.onAtlasSelectionChanged = {
            refreshSelection()
        }
        val viewPanel = viewCtrl.container
        val content = CHBox().apply {
            +parameterPanel
            +viewPanel
            setHgrow(parameterPanel, FillPolicy.ALWAYS)
            setHgrow(viewPanel, FillPolicy.ALWAYS)
            setPrefWidth(800)
            setPrefHeight(500)
        }

        dialog.setContent(content)
        // OK is enabled only while the view controller reports that it can apply.
        dialog.setEnabledCheck { viewCtrl.canApply() }
        dialog.setOnConfirm {
            // If there is no current document or edit mode, or beginEdit returns null, confirming
            // changes nothing.
            completePack.currentDoc?.currentEditMode?.let { currentEditMode ->
                currentEditMode.beginEdit(Messages.instance.translate("CUB3-1571"))?.let { undo ->
                    val targets = selectedObjects.filterNot { it is CGlueSource }
                    // Keyform undo entries are created for the non-glue targets before any edit is
                    // applied. applyEdits later receives the full selectedObjects list.
                    targets.forEach { target ->
                        undo += target.handler.createUndo_forKeyformEdit()
                    }
                    val parameterSetBackup = model.parameterSet.reflectCopy() as CParameterSet

                    undo.addEdit(SimpleUndo(Messages.instance.translate("CUB3-1573"), parameterSetBackup), true)
                    // Undo and redo each schedule the same palette refresh, delayed by 100, under
                    // a key separate from the one used on confirm.
                    undo.addUndoRedoListener {
                        UiThreads.instance.invokeLaterOnce(
                            100,
                            "MultiKeyEditing_Undo_Redo",
                            true,
                            PaletteRefreshTask(this@MultiKeyEditor)
                        )
                    }

                    val parameterSetPlain = model.parameterSet.reflectCopy() as CParameterSet
                    viewCtrl.applyEdits(selectedObjects)
                    selectedObjects.forEach { target ->
                        target.verify(true)
                    }
                    completePack.updateManager.updateInspector()
                    editMode.updateLastModifiedTime()
                    completePack.updateManager.repaintCanvas()
                    model.parameterSet.setValuesById(parameterSetPlain)

                    completePack.updateParameter()
                    completePack.currentDoc?.currentEditMode?.endEditDefault()
                    UiThreads.instance.invokeLaterOnce(
                        100,
                        "MultiKeyEditing_okPressed_exe",
                        true,
                        PaletteRefreshTask(this@MultiKeyEditor)
                    )
                }
            }

        }
        // Targets are set only after both callbacks are wired, so any refresh the view controller
        // triggers already reaches refreshSelection.
        viewCtrl.setTargets(selectedObjects)
        // Nothing in buildDialog returns false, so show always displays the dialog.
        return true
    }

    /**
     * ダイアログを表示する。
     */
    fun show() {
        if (buildDialog()) {
            // Modality is set here, after construction, so the dialog blocks the whole application
            // while it is open.
            dialog.dialog.modalityType = Dialog.ModalityType.APPLICATION_MODAL
            dialog.pack()
            dialog.dialog.setLocationRelativeTo(GuiUtils.getActiveCFrame()?.jWindow)
            // The dialog is first centred on the active frame. The position stored under the
            // MultiKeyEditor bounds key may then replace that placement.
            WindowShowHelper.showAtBounds(dialog, BoundsKeyManager.BoundsKey.MultiKeyEditor)
        }
    }

}
