/*
 * Runs an OK/Cancel dialog that edits parameter-dependent values across several selected objects
 * at once. The constructor wires a KeyParameterPanel to a ParamController. show() builds the UI
 * only if collectTargets accepts the selection: glue sources are dropped, and at least one art
 * path and one art mesh must remain. Every change in either panel calls applyChanges, which
 * validates the targets again and pushes the parameter set through completePack.updateParameter.
 * On OK, the controller applies its values inside one undoable edit, each target is verified, and
 * the views are refreshed.
 */
package com.telvifen.cubism.appCtrlImpl.ui.multiKeyEditor

import app.text.Messages
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.affecter.glue.CGlueSource
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshSource
import com.telvifen.cubism.doc.model.drawable.artPath.CArtPathSource
import com.telvifen.cubism.doc.model.param.CParameterSet
import com.telvifen.cubism.doc.model.param.CParameterSource
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.cubism.view.palette.parameter.CEPaletteCtrl_Param
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.container.layout.FillPolicy
import com.telvifen.ui.window.BoundsKeyManager
import com.telvifen.ui.window.OkCancelDialog
import com.telvifen.ui.window.WindowShowHelper
import com.telvifen.undo.SimpleUndo
import com.telvifen.util.GuiUtils
import com.telvifen.util.UUOption
import com.telvifen.util.UiThreads
import java.awt.Dialog

/**
 * Dialog for changing [ACForm] depending [CParameterSource] of multiple [ACParameterControllableSource].
 */
class MultiKeyEditorDialog(
    private val viewContext: CEViewContext_ModelingView,
    val editMode: CModelingEditMode_Main,
    val model: CModel,
    private val selectedObjects: List<ACParameterControllableSource>,
    private val selectedObjectParameters: List<CParameterSource>,
    private val viewCtrlParam: CEPaletteCtrl_Param.ViewCtrlParam
) {

    /**
     * Taken from editMode in init and used for parameter updates, document access and palette
     * refreshes.
     */
    val completePack: CECompletePack

    /**
     * show() sets this dialog to application-modal after the content is built and before it is
     * packed.
     */
    private val dialog: OkCancelDialog

    /**
     * Starts false and changes only in applyChanges, where it is no longer recomputed once it is
     * true.
     */
    private var hasPendingChanges: Boolean

    private val viewControl: KeyParameterPanel

    private val paramController: ParamController

    init {
        completePack = editMode.completePack

        // The owner is the active frame's window, or null when no frame is active.
        dialog = OkCancelDialog(
            Messages.instance.translate("CUB3-2576"),
            false,
            GuiUtils.getActiveCFrame()?.jWindow
        )

        hasPendingChanges = false

        viewControl = KeyParameterPanel(model, selectedObjectParameters, viewCtrlParam)
        // The controller gets the same panel instance created above, so the panel must exist
        // before this line.
        paramController = ParamController(viewControl, model, completePack)
    }

    /**
     * Shows dialog.
     */
    fun show() {
        // When the selection fails validation, collectTargets has already shown its message, so
        // the dialog is simply not shown.
        if (!buildDialog()) return

        dialog.dialog.modalityType = Dialog.ModalityType.APPLICATION_MODAL

        dialog.pack()
        // With a null owner, setLocationRelativeTo centres the dialog on the screen.
        dialog.dialog.setLocationRelativeTo(GuiUtils.getActiveCFrame()?.jWindow)

        WindowShowHelper.showAtBounds(
            dialog,
            BoundsKeyManager.BoundsKey.MultiKeyEditor_ApplyArtMeshDeformationToArtPath
        )
    }

    /**
     * Collects target objects to apply changes from constructor arguments.
     */
    private fun collectTargets(): List<ACParameterControllableSource>? {
        // Glue sources are never edited here, and they do not count toward the checks below.
        val targetObjects = selectedObjects.filterNot { it is CGlueSource }

        when {
            // The checks run in order, so only the first failing message appears. For example, a
            // selection of only glue sources stops here, not at the art path check.
            targetObjects.isEmpty() -> {
                UUOption.showInformation(
                    Messages.instance.translate("CUB3-1421")
                )
                return null
            }
            // Other source types may stay in the list, as long as at least one art path and at
            // least one art mesh are present.
            targetObjects.none { it is CArtPathSource } -> {
                UUOption.showInformation(
                    Messages.instance.translate("CUB3-2337")
                )
                return null
            }
            targetObjects.none { it is CArtMeshSource } -> {
                UUOption.showInformation(
                    Messages.instance.translate("CUB3-1021")
                )
                return null
            }
        }

        return targetObjects
    }

    /**
     * Callback to apply changes and update document.
     */
    private fun applyChanges() {
        // Validation runs again on every panel change; if the selection no longer qualifies, a
        // message is shown and the dialog is hidden instead of refreshed.
        val targetObjects = collectTargets()
        if (targetObjects == null) {
            dialog.hide()
            return
        }

        // Copy of the current parameters.
        val backup = model.parameterSet.reflectCopy() as CParameterSet

        // Write the copied values back by ID.
        model.parameterSet.setValuesById(backup)

        // Pushes the parameter values that were just written back out to the rest of the document.
        completePack.updateParameter()

        // Checked until it reports pending changes once.
        if (!hasPendingChanges) {
            hasPendingChanges = AtlasResult.check(targetObjects)
        }
    }

    /**
     * Builds dialog UI.
     *
     * @return true if success, false if failed.
     */
    private fun buildDialog(): Boolean {
        // The list captured here is what the OK handler applies changes to, even if later calls to
        // collectTargets differ.
        val targetObjects = collectTargets()
        if (targetObjects == null) {
            return false
        }

        // Refresh on every change of the panels
        viewControl.setOnChange {
            applyChanges()
        }
        val panelRootComponent = viewControl.container
        paramController.setOnChange {
            applyChanges()
        }

        // Build dialog content
        val contentPane = CVBox()
        // The panel grows horizontally inside the row and the row grows vertically inside the
        // column, so the editor fills the dialog when it is resized.
        val panelBase = CHBox().apply {
            +panelRootComponent
            setHgrow(panelRootComponent, FillPolicy.ALWAYS)
        }

        with(contentPane) {
            +panelBase
            // The preferred size is 340 by 310, taken from the companion constants.
            prefWidth = previewWidth
            prefHeight = previewHeight
            setVgrow(panelBase, FillPolicy.ALWAYS)
        }

        dialog.setContent(contentPane)

        // Set event handler of OK button.
        dialog.setEnabledCheck {
            // OK stays enabled only while the controller reports that it can apply.
            paramController.canApply
        }

        dialog.setOnConfirm {
            // If there is no document or edit mode, or beginEdit returns null, the handler returns
            // before anything is modified.
            val currentDoc = completePack.currentDoc ?: return@setOnConfirm
            val currentEditMode = currentDoc.currentEditMode ?: return@setOnConfirm

            val edit = currentEditMode.beginEdit(Messages.instance.translate("CUB3-2423")) ?: return@setOnConfirm

            // The parameter snapshot is taken before the controller runs and is registered with
            // the edit under its own label.
            val backup = model.parameterSet.reflectCopy() as CParameterSet
            edit.addEdit(SimpleUndo(Messages.instance.translate("CUB3-1573"), backup), true)
            edit.addUndoRedoListener {
                // Undo and redo do not refresh the part palette directly; the refresh is queued
                // with a 100 delay under a fixed key.
                UiThreads.instance.invokeLaterOnce(100, "MultiKeyEditing_Undo_Redo", true) {
                    completePack.updatePartPalette()
                }
            }

            // A second copy receives the controller's results and is written back into the model
            // only after the targets are verified and the views are updated.
            val paramResult = model.parameterSet.reflectCopy() as CParameterSet
            paramController.apply(targetObjects, paramResult, edit)
            // Each target object is verified after the controller has written into it.
            for (source in targetObjects) {
                source.verify(true)
            }

            completePack.updateManager.updateInspector()
            editMode.updateLastModifiedTime()

            completePack.updateManager.repaintCanvas()

            // Writing the results back by ID and updating the parameters happen before
            // endEditDefault closes the edit opened above.
            model.parameterSet.setValuesById(paramResult)
            completePack.updateParameter()
            completePack.currentDoc?.currentEditMode?.endEditDefault()

            UiThreads.instance.invokeLaterOnce(100, "MultiKeyEditing_okPressed_exe", true) {
                completePack.updatePartPalette()
            }
        }

        // Runs one refresh immediately, so the initial state is evaluated before the dialog
        // appears.
        applyChanges()

        return true
    }

    companion object {

        /** Dialog width */
        private const val previewWidth = 340

        /** Dialog height */
        private const val previewHeight = 310
    }
}
