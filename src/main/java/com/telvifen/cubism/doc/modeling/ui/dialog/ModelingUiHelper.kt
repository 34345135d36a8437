package com.telvifen.cubism.doc.modeling.ui.dialog

import java.awt.Frame
import com.telvifen.ui.window.WindowRegistry
import app.text.Messages
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.control.CButton
import com.telvifen.ui.control.CCheckBox
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.window.CDialog
import com.telvifen.ui.window.CWindow
import com.telvifen.ui.window.WindowModality
import java.awt.Dimension

/**
 * The modeling dialog: what the model of the current document holds (objects of each kind,
 * parameters, canvas), with a compact size option. One dialog is made and shown again.
 */
class ModelingUiHelper(private val pack: CECompletePack) {

    /** The size option of the dialog: compact or full. */
    class SizeOptions {
        /**
         * Held by the helper, so the choice survives when the dialog is made anew.
         */
        private val checkBox = CCheckBox(Messages.identity("Compact"))

        fun checkBox(): CCheckBox = checkBox
    }

    /** The dialog window; [close] hides and releases it. */
    class ModelingDialog(owner: CWindow?) : CDialog(owner, Messages.identity("Modeling"), WindowModality.MODELESS) {
        fun close() {
            isVisible = false
            // Once disposed the window is no longer displayable, so the next show makes a new
            // dialog.
            dispose()
        }
    }

    private var dialog: ModelingDialog? = null

    private val sizeOptions = SizeOptions()

    private val summary = CLabel("")

    /**
     * Throws until show has made a dialog.
     */
    fun dialog(): ModelingDialog = dialog ?: throw IllegalStateException("the modeling dialog is not shown")

    /** Shows the dialog over [owner], with the model of the current document. */
    fun show(owner: CWindow?) {
        // The kept dialog is reused only while it is still displayable.
        val d = dialog?.takeIf { it.jWindow.isDisplayable } ?: createDialog(owner).also { dialog = it }
        refresh()
        // Runs after [dialog] is set, so it also sizes a dialog made by this call.
        applySizeOption(sizeOptions.checkBox().isSelected)
        d.show()
    }

    /** Shows the dialog over the frame [owner] (ownerless when it is not one of the app's windows). */
    fun show(owner: Frame) = show(WindowRegistry.find(owner))

    private fun createDialog(owner: CWindow?): ModelingDialog {
        val d = ModelingDialog(owner)
        d.contentPane = CVBox().apply {
            +summary
            +sizeOptions.checkBox().also { it.addOnAction(ModelingEventHandler(this@ModelingUiHelper)) }
            +CButton(Messages.identity("Refresh")).also { it.addOnAction(ModelingEventHandler(this@ModelingUiHelper)) }
        }
        // Added once per dialog, since a new dialog is made only after the old one is disposed.
        d.jWindow.addWindowListener(ModelingWindowListener(this, sizeOptions))
        return d
    }

    /** Gives the dialog its compact ([compact]) or its full size. */
    fun applySizeOption(compact: Boolean) {
        val d = dialog ?: return
        // Sizes in pixels. Any size the user gave the window is replaced.
        d.jWindow.size = if (compact) Dimension(260, 140) else Dimension(420, 300)
    }

    /** Shows what the model of the current document holds now. */
    private fun refresh() {
        // Without a modeling document the summary reads "No model".
        val source = (pack.currentDoc as? CModelingDocument)?.modelSource
        summary.text = if (source == null) {
            Messages.identity("No model")
        } else {
            "<html>${source.name}<br>" +
                "${Messages.identity("Canvas")}: ${source.canvas.pixelWidth} x ${source.canvas.pixelHeight}<br>" +
                "${Messages.identity("Parts")}: ${source.allParts.size}<br>" +
                "${Messages.identity("Deformers")}: ${source.allDeformers.size}<br>" +
                "${Messages.identity("ArtMeshes")}: ${source.allArtMeshes.size}<br>" +
                "${Messages.identity("Parameters")}: ${source.allParameters.size}</html>"
        }
    }

    companion object {
        /** An action of the dialog: the model is shown again with the size option. */
        fun handleEvent(helper: ModelingUiHelper) {
            // Lives in the companion but can still call the private refresh of the helper.
            helper.refresh()
            helper.applySizeOption(helper.sizeOptions.checkBox().isSelected)
        }
    }
}
