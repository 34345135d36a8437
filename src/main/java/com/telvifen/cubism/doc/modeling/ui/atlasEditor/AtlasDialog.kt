package com.telvifen.cubism.doc.modeling.ui.atlasEditor

import app.text.Messages
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.doc.modeling.ui.atlasEditor.impl.AtlasEditor
import com.telvifen.cubism.doc.modeling.ui.atlasEditor.impl.RebuildAtlasAction
import com.telvifen.cubism.doc.modeling.ui.atlasEditor.impl.TAE_DataModel
import com.telvifen.cubism.doc.modeling.ui.atlasEditor.layout.LayoutSettings
import com.telvifen.undo.SimpleUndo
import com.telvifen.util.UUOption
import com.telvifen.util.async.ActionCallback
import java.awt.BorderLayout
import java.awt.Dialog
import java.awt.FlowLayout
import java.awt.Frame
import java.awt.Window
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JPanel
import javax.swing.ToolTipManager
import javax.swing.WindowConstants

/**
 * The texture atlas editor window: edits the atlases of [modelSource] and, when confirmed, writes
 * them back to the model (as one undo step of the document) and makes their textures again.
 *
 * @param runAutoFill lay out the images of the first atlas automatically when the editor opens
 *  (for an atlas just made)
 */
class AtlasDialog(private val doc: CModelingDocument, private val modelSource: CModelSource, private val runAutoFill: Boolean) {

    private var window: JDialog? = null
    private var confirmed = false
    private var editor: AtlasEditor? = null
    private val session = Session()

    /**
     * Shows the editor over [owner] and returns when it is closed; true when it was confirmed and
     * the atlases were written back.
     *
     * @param autoLayout the settings of the automatic layout run at the start ([runAutoFill]),
     *  null for the stored ones
     */
    fun showDialog(owner: Frame?, autoLayout: LayoutSettings?): Boolean {
        // Keeps the shared tooltip delay the program had, so it can be put back when the window
        // closes.
        val options = DialogOptions(ToolTipManager.sharedInstance().initialDelay)
        val dialog = JDialog(owner, Messages.translate("CUB3-0343"), Dialog.ModalityType.APPLICATION_MODAL)
        window = dialog
        val dataModel = TAE_DataModel(modelSource)
        val editor = AtlasEditor(this, dataModel)
        this.editor = editor
        // The tooltip delay is 300 ms while the editor is open.
        ToolTipManager.sharedInstance().initialDelay = TOOLTIP_DELAY
        // The close button of the frame doesn't close the window by itself; the window listener
        // decides.
        dialog.defaultCloseOperation = WindowConstants.DO_NOTHING_ON_CLOSE
        dialog.addWindowListener(AtlasDialogWindowListener(this, options))
        dialog.contentPane.layout = BorderLayout()
        dialog.contentPane.add(editor.component, BorderLayout.CENTER)
        dialog.contentPane.add(JPanel(FlowLayout(FlowLayout.RIGHT)).apply {
            add(JButton("OK").apply { addActionListener { confirm() } })
            add(JButton("Cancel").apply { addActionListener { onClosing() } })
        }, BorderLayout.SOUTH)
        dialog.setSize(1200, 800)
        dialog.setLocationRelativeTo(owner)
        if (runAutoFill) {
            // Laid out once the window has its size, so the canvas fits the result.
            javax.swing.SwingUtilities.invokeLater { editor.autoLayout(autoLayout ?: LayoutSettings.createDefault()) }
        }
        // Application modal: this blocks until the window is disposed by confirm or onClosing.
        dialog.isVisible = true
        // Cleared after closing, so a later onClosing or confirm finds no editor, and
        // Session.options() returns null.
        this.editor = null
        window = null
        return confirmed
    }

    /** The window is being closed: changes made in the editor are dropped after a confirmation. */
    fun onClosing() {
        // Counts as modified only while the undo history of the editor has something to undo.
        val modified = editor?.isModified() == true
        // Cancel in the confirmation keeps the editor open.
        if (modified && !UUOption.confirmYesCancelOnFrame(Messages.translate("CUB3-4362"))) return
        confirmed = false
        window?.dispose()
    }

    /** The window of the editor, for the windows it opens. */
    fun session(): Session = session

    /** Writes the atlases of the editor back to the model and closes. */
    private fun confirm() {
        val dataModel = editor?.dataModel ?: return
        val textureManager = modelSource.textureManager
        val group = doc.getCurrentEditMode().beginEdit(Messages.translate("CUB3-0343"))
        // The whole texture manager is recorded before any change, so one undo of the document
        // brings back all atlases.
        group += SimpleUndo(Messages.translate("CUB3-0343"), textureManager)
        try {
            // Model atlases that are no longer in the editor are removed; lists without a model
            // atlas are skipped here.
            val kept = dataModel.atlases().mapNotNull { it.atlas }.toSet()
            for (atlas in textureManager.textureAtlases.toList()) {
                if (atlas !in kept) textureManager.removeTextureAtlas(atlas)
            }
            RebuildAtlasAction(dataModel).invoke(ActionCallback.wrap(null))
            // Each atlas is taken out and put back at the index of its tab, so the model follows
            // the tab order; tabs B, A give B at 0 and A at 1.
            for ((index, list) in dataModel.atlases().withIndex()) {
                val atlas = list.atlas ?: continue
                atlas.width = list.width
                atlas.height = list.height
                textureManager.textureAtlases.remove(atlas)
                textureManager.addTextureAtlas(atlas, index)
            }
        } finally {
            // The edit group is closed even when the rebuild throws.
            doc.getCurrentEditMode().endEdit()
        }
        // Runs after the edit group is closed.
        modelSource.updateModelInstances()
        confirmed = true
        window?.dispose()
    }

    /** What the dialog was opened with, put back when it closes. */
    class DialogOptions(private val tooltipInitialDelay: Int) {
        fun tooltipInitialDelay(): Int = tooltipInitialDelay
    }

    /** The open editor window. */
    inner class Session {
        /** The window of the editor, owner of the windows it opens; null while closed. */
        fun options(): Window? = window
    }

    companion object {
        private const val TOOLTIP_DELAY = 300
    }
}
