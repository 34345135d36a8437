/*
 * Shows and edits the art-path brushes held by [BrushDialogModel] in one dialog, of which at most
 * one instance is open at a time through the companion's `opened`. The controls read the selected
 * brush from `settingData` in [updateControls], and edits from the controls are written straight
 * into that brush. [recordBrush] runs before a change so that the brush's state from before the
 * change goes into the undo history of the main modeling mode. The `updating` flag stops the
 * controls' listeners from writing back into the brush while [updateControls] is filling them.
 */
package com.telvifen.cubism.doc.modeling.ui.artPath

import app.text.Messages
import com.telvifen.cubism.doc.model.drawable.artPath.CArtPathDrawingCurveType
import com.telvifen.cubism.doc.model.drawable.artPath.Line.CArtPathBrush
import com.telvifen.cubism.doc.model.id.CArtPathBrushId
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.type.CColor
import com.telvifen.type.CInsets
import com.telvifen.ui.container.CGridPane
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CScrollPane
import com.telvifen.ui.container.CSpacer
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.container.layout.FillPolicy
import com.telvifen.ui.control.CButton
import com.telvifen.ui.control.CColorChooserButton
import com.telvifen.ui.control.CComboBox
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.control.CSlidableFloat
import com.telvifen.ui.control.CTextField
import com.telvifen.ui.window.CDialog
import com.telvifen.undo.SimpleUndo
import com.telvifen.util.GuiUtils
import jp.lanlanex.ui.event.ColorChangeEvent
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter

/**
 * The art-path brush settings of the model: the list of brushes (new, copy, delete, back to the
 * default, import and export), and for the selected brush its name, id, how its texture is laid
 * along the line, its texture and the UV guides of the texture, with a preview.
 */
class ArtPathBrushSettingDialog private constructor(private val pack: CECompletePack) :
    CDialog(Messages.translate("CUB3-2493"), false, GuiUtils.getTopFrame()) {

    /** The brushes of the model and their editing. */
    val settingData: BrushDialogModel = BrushDialogModel(pack, this)

    /**
     * The preview and the UV line color button are built from the same `dialogProperty` of the
     * model, so both start from the same UV line color.
     */
    private val preview = PreviewRenderer(settingData.dialogProperty)
    private val nameField = CTextField()
    private val idField = CTextField()
    private val curveTypeCombo = CComboBox(CArtPathDrawingCurveType.values().toList())
    private val uvLineColorButton = CColorChooserButton(settingData.dialogProperty.uvLineColor)
    /**
     * True only while [updateControls] sets the controls; listeners that check it then skip
     * writing the brush, so filling the controls makes no edit and no undo entry.
     */
    private var updating = false

    /** The UV guides of the texture, each with how it reads and writes the guide of a brush. */
    private val uvFields: List<Triple<String, CSlidableFloat, UvGuide>> = listOf(
        UvGuide({ up }, { up = it }) to "up",
        UvGuide({ upInter }, { upInter = it }) to "upInter",
        UvGuide({ downInter }, { downInter = it }) to "downInter",
        UvGuide({ down }, { down = it }) to "down",
        UvGuide({ inStart }, { inStart = it }) to "inStart",
        UvGuide({ repeatStart }, { repeatStart = it }) to "repeatStart",
        UvGuide({ repeatEnd }, { repeatEnd = it }) to "repeatEnd",
        UvGuide({ outEnd }, { outEnd = it }) to "outEnd"
    ).map { (guide, label) ->
        val field = CSlidableFloat(0f, 0f, 1f, 3, 0.005f).apply {
            isEditable = true
            // The brush is recorded when a drag or typed change starts rather than on each value,
            // so one undo step puts back the value from before the whole change.
            setOnStartChangeValue { recordBrush() }
            setOnChanged { changed ->
                if (!updating) {
                    // With no brush selected the changed value is dropped.
                    val brush = settingData.getSelectedBrush() ?: return@setOnChanged
                    guide.write(brush.textureUvData, changed.value)
                    // The preview is drawn again with the new guide before the canvas is
                    // repainted.
                    refresh()
                    pack.repaintCanvas()
                }
            }
        }
        // The pair's order is swapped into (label, field, guide); the grid loop and
        // [updateControls] take the triple apart in this order.
        Triple(label, field, guide)
    }

    init {
        // Any change of the list selection fills the controls again from the newly selected brush.
        settingData.listBrush.setOnSelected { updateControls() }
        // The name and id are applied only when the field's action fires, not on each keystroke.
        nameField.setOnAction { applyName() }
        idField.setOnAction { applyId() }
        // A null item or a change made by [updateControls] itself sets nothing on the brush.
        curveTypeCombo.setOnSelected { type ->
            if (!updating && type != null) settingData.setDrawingCurveTypeToSelected(type)
        }
        // The new color is passed on to [UvLineColorListener] wrapped in a [ColorChangeEvent] from
        // this button.
        uvLineColorButton.setOnColorChanged { changed ->
            UvLineColorListener(this).valueChanged(ColorChangeEvent(uvLineColorButton, changed.minValue))
        }

        val list = CScrollPane(settingData.listBrush)
        val left = CVBox().apply {
            setPadding(CInsets(8, 8, 8, 4))
            +list
            +CGridPane().apply {
                // Six buttons fill the two columns by three rows.
                setCols(2)
                setRows(3)
                add(CButton(Messages.translate("CUBI-0994")) { settingData.createNewBrush() })
                add(CButton(Messages.translate("CUBI-0694")) { settingData.copySelectedBrush() })
                add(CButton(Messages.translate("CUBI-0135")) { settingData.deleteSelectedBrush() })
                add(CButton(Messages.translate("CUB3-2493")) { settingData.toDefaultSelectedBrush() })
                add(CButton(Messages.label("Import")) { importBrush() })
                add(CButton(Messages.label("Export")) { exportBrush() })
            }
            setVgrow(list, FillPolicy.ALWAYS)
        }
        val right = CVBox().apply {
            setPadding(CInsets(8, 4, 8, 8))
            +CGridPane().apply {
                setCols(2)
                setRows(3)
                add(CLabel(Messages.translate("CUB3-1486")))
                add(nameField)
                add(CLabel("ID"))
                add(idField)
                add(CLabel(Messages.translate("CUB3-2494")))
                add(curveTypeCombo)
            }
            +CHBox().apply {
                +CButton(Messages.label("Texture")) { loadTexture() }
                +CSpacer()
                +uvLineColorButton
            }
            +CGridPane().apply {
                setCols(4)
                // Four columns hold two label and field pairs per row, so the eight guides need 8
                // / 2 = 4 rows.
                setRows(uvFields.size / 2)
                for ((label, field, _) in uvFields) {
                    add(CLabel(Messages.label(label)))
                    add(field)
                }
            }
            +preview.pane
            setVgrow(preview.pane, FillPolicy.ALWAYS)
        }
        setContentPane(CHBox().apply {
            +left
            +right
            setHgrow(right, FillPolicy.ALWAYS)
        })
        setSize(860, 620)
        // Only this dialog clears `opened`, so the next [show] builds a new dialog instead of
        // focusing a closed one.
        setOnWindowClosed { if (opened === this) opened = null }
        // The first brush is selected when there is one; with an empty list [updateControls] shows
        // blank, disabled fields.
        if (settingData.listBrush.jList.model.size > 0) settingData.listBrush.setSelectedIndex(0)
        updateControls()
    }

    /** Draws the preview again, with the current UV line color. */
    fun refresh() {
        val brush = settingData.getSelectedBrush() ?: return
        // A brush with no texture leaves the preview as it was.
        if (brush.textureInput.texture != null) preview.refreshPreview(brush)
    }

    /** Shows the values of the selected brush in the controls. */
    fun updateControls() {
        updating = true
        // The finally block clears `updating` even when a setter throws, so later edits in the
        // controls are not ignored.
        try {
            val brush = settingData.getSelectedBrush()
            nameField.text = brush?.name ?: ""
            idField.text = brush?.id?.idString ?: ""
            curveTypeCombo.setSelectedItem(brush?.drawingCurveType, false)
            for ((_, field, guide) in uvFields) {
                // With no brush each guide field shows 0 and cannot be edited.
                field.setValue(brush?.let { guide.read(it.textureUvData) } ?: 0f)
                field.isEditable = brush != null
            }
            nameField.isEnabled = brush != null
            idField.isEnabled = brush != null
        } finally {
            updating = false
        }
        // Runs after `updating` is cleared, so the preview follows the values just shown.
        refresh()
    }

    private fun applyName() {
        val brush = settingData.getSelectedBrush() ?: return
        val name = nameField.text.trim()
        // An empty or unchanged name is dropped with no undo entry; the field keeps what was
        // typed.
        if (name.isEmpty() || name == brush.name) return
        // Recorded before the change, so undo brings the old name back.
        recordBrush()
        brush.name = name
        settingData.updateAllGui()
        pack.updateToolPalette()
    }

    private fun applyId() {
        val brush = settingData.getSelectedBrush() ?: return
        val id = idField.text.trim()
        // An unchanged id makes no undo entry and no update.
        if (id == brush.id.idString) return
        if (!settingData.checkIdStringAndAlert(id)) {
            // A rejected id puts the brush's current id back into the field.
            idField.text = brush.id.idString
            return
        }
        recordBrush()
        brush.id = CArtPathBrushId(id)
        // [onIdUpdated] is told only after the new id is set on the brush.
        settingData.onIdUpdated()
        settingData.updateAllGui()
    }

    /** Records the selected brush as it is now in the undo history of the editor. */
    private fun recordBrush() {
        val brush = settingData.getSelectedBrush() ?: return
        // Outside the main modeling mode, or with no brush, nothing is recorded, and the caller's
        // change still goes ahead.
        val editMode = pack.currentEditMode as? CModelingEditMode_Main ?: return
        val group = editMode.beginEdit(Messages.translate("CUB3-2493"))
        group += SimpleUndo(Messages.translate("CUB3-2493"), CArtPathBrush.ArtPathBrush_forUndo(brush))
        // [updateControls] is handed to [endEdit] along with the closed edit.
        editMode.endEdit { updateControls() }
    }

    private fun loadTexture() {
        val chooser = JFileChooser().apply {
            isMultiSelectionEnabled = true
            // The filter only narrows what the chooser lists, so the extension is checked again
            // below.
            fileFilter = FileNameExtensionFilter("PNG", "png")
        }
        if (chooser.showOpenDialog(jWindow) != JFileChooser.APPROVE_OPTION) return
        val files = chooser.selectedFiles.takeIf { it.isNotEmpty() } ?: return
        // One file that is not a PNG (compared without case, so "A.PNG" passes) cancels the whole
        // load.
        if (files.any { it.extension.lowercase() != "png" }) return
        // All chosen files go to the selected brush in one call.
        settingData.loadTextureToSelectedBrush(files)
        updateControls()
    }

    private fun importBrush() {
        val chooser = JFileChooser()
        if (chooser.showOpenDialog(jWindow) != JFileChooser.APPROVE_OPTION) return
        // The chosen file is passed as it is; checking and reading it is left to
        // [BrushDialogModel.importBrush].
        settingData.importBrush(chooser.selectedFile)
        updateControls()
    }

    private fun exportBrush() {
        // Checked before the chooser opens, so the user is not asked for a file when nothing can
        // be exported.
        if (settingData.getSelectedBrush() == null) return
        val chooser = JFileChooser()
        if (chooser.showSaveDialog(jWindow) != JFileChooser.APPROVE_OPTION) return
        settingData.exportSelectedBrush(chooser.selectedFile)
    }

    /** How a UV guide field reads and writes the guides of a brush. */
    private class UvGuide(val read: CArtPathBrush.TextureUvData.() -> Float, val write: CArtPathBrush.TextureUvData.(Float) -> Unit)

    /** The settings of the dialog itself (not of a brush). */
    class DialogProperty {
        /** The color of the UV guide lines drawn over the texture in the preview. */
        var uvLineColor: CColor = CColor(1f, 0f, 0f, 1f)
    }

    companion object {
        /**
         * The dialog now open, if any; it is cleared when that dialog closes.
         */
        private var opened: ArtPathBrushSettingDialog? = null

        /** Opens the brush settings of the model being edited, or brings them to the front. */
        fun show(pack: CECompletePack) {
            // When a dialog is already open it is brought forward and no second one is made.
            opened?.let {
                it.requestFocus()
                return
            }
            val dialog = ArtPathBrushSettingDialog(pack)
            // Set before [show], so a second call to [show] made while this one opens finds it.
            opened = dialog
            dialog.setLocationRelativeTo(GuiUtils.getTopFrame())
            dialog.show()
        }
    }
}
