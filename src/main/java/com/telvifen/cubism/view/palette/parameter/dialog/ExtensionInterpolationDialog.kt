/*
 * Builds and shows a modeless dialog that applies an extended interpolation type, or none, for one
 * chosen parameter to the objects selected in the main modeling edit mode. show first closes any
 * earlier dialog. It then resolves the guids against the current model and stores the new dialog
 * in the shared field that close disposes and clears. Apply reads both combo boxes and the live
 * selection on every press, so each can change while the dialog stays open.
 */
package com.telvifen.cubism.view.palette.parameter.dialog

import app.text.Messages
import com.telvifen.cubism.doc.model.interpolator.extendedInterpolation.ExtendedInterpolationActions
import com.telvifen.cubism.doc.model.interpolator.extendedInterpolation.ExtendedInterpolationType
import com.telvifen.cubism.doc.model.param.CParameterSource
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.type.CInsets
import com.telvifen.type.CParameterGuid
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CSpacer
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.control.CComboBox
import com.telvifen.ui.control.CDlgButton
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.event.CKeyCode
import com.telvifen.ui.event.CKeyEvent
import com.telvifen.ui.window.CDialog
import com.telvifen.ui.window.WindowModality

/**
 * 補間設定ダイアログ: sets the extended interpolation of one parameter on the selected objects.
 * At most one is open; it closes when the view changes ([closeDialog]) or on Escape.
 */
object ExtensionInterpolationDialog {
    val instance get() = this

    /**
     * Listed first in the type box; choosing it makes the safe cast in Apply yield null, which is
     * passed on as the interpolation type.
     */
    private const val NONE = "-"

    private var dialog: CDialog? = null

    /**
     * Opens the dialog for the parameters [parameterGuids] gives (read when the dialog opens).
     * After the setting is applied, [onApplied] runs (the palette resets its parameters).
     */
    fun show(pack: CECompletePack, parameterGuids: () -> List<CParameterGuid>, onApplied: () -> Unit) {
        // Runs even when the checks below return early, so a failed attempt still closes the
        // dialog that was open.
        close()
        val editMode = pack.currentEditMode as? CModelingEditMode_Main ?: return
        val model = editMode.currentModel ?: return
        // Guids with no parameter in the model's source set are dropped; with none left, no dialog
        // is shown.
        val parameters = parameterGuids().mapNotNull { model.source.parameterSourceSet[it] }
        if (parameters.isEmpty()) return

        val dlg = CDialog(pack.mainFrameCtrl.mainFrame, Messages.identity("Extended Interpolation"), WindowModality.MODELESS)
        val parameterBox = CComboBox(parameters)
        val typeBox = CComboBox<Any>(listOf<Any>(NONE) + ExtendedInterpolationType.values())

        val apply = CDlgButton(Messages.identity("Apply")) {
            // Nothing is applied without a chosen parameter or when no objects are selected at the
            // moment of the click.
            val parameter = parameterBox.selectedItem as CParameterSource? ?: return@CDlgButton
            val objects = editMode.selector.selectedObjects
            if (objects.isEmpty()) return@CDlgButton
            ExtendedInterpolationActions.setExtendedInterpolation(
                parameter.guid,
                typeBox.selectedItem as? ExtendedInterpolationType,
                objects
            )
            onApplied()
        }
        val closeButton = CDlgButton(Messages.identity("Close")) { close() }

        val content = CVBox()
        content.margin = CInsets(8, 8, 8, 8)
        content.unaryPlus(CHBox().also {
            it.unaryPlus(CLabel(Messages.identity("Parameter")))
            it.unaryPlus(parameterBox)
        })
        content.unaryPlus(CHBox().also {
            it.unaryPlus(CLabel(Messages.identity("Interpolation")))
            it.unaryPlus(typeBox)
        })
        content.unaryPlus(CHBox().also {
            it.unaryPlus(CSpacer())
            it.unaryPlus(apply)
            it.unaryPlus(closeButton)
        })
        content.setOnKeyPressed { handleKeyEvent(dlg, it) }

        dlg.contentPane = content
        // Packing sizes the window to its content before it is centred over the main frame.
        dlg.jDialog.pack()
        dlg.jDialog.setLocationRelativeTo(pack.mainFrameCtrl.mainFrame.jWindow)
        dialog = dlg
        dlg.show()
    }

    /** Escape closes [dialog]. */
    fun handleKeyEvent(dialog: CDialog, event: CKeyEvent) {
        if (event.keyCode == CKeyCode.VK_ESCAPE) {
            // A dialog other than the tracked one is only disposed, leaving the field as it is.
            if (dialog === this.dialog) close() else dialog.dispose()
        }
    }

    fun close() {
        dialog?.dispose()
        // Clearing the field makes a later close skip disposal.
        dialog = null
    }

    fun closeDialog() = close()
}
