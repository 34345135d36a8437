package com.telvifen.cubism.doc.modeling.ui.viewer.physics

import app.text.Messages
import com.telvifen.cubism.appCtrlImpl.ui.physicsPreset.CPhysicsPreset
import com.telvifen.cubism.appCtrlImpl.ui.physicsPreset.PhysicsPresetGroup
import com.telvifen.type.CInsets
import com.telvifen.ui.CWidget
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CSpacer
import com.telvifen.ui.control.CButton
import com.telvifen.ui.control.CDlgButton
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.control.CTextField
import javax.swing.JComboBox

/**
 * The pendulum presets: applies a preset to the pendulum of the selected setting, and keeps the
 * pendulum of the selected setting as a new preset.
 */
class PhysicsPresetController(panel: PhysicsSettingsPanel) : PhysicsUIBase(panel) {

    private val presetCombo = JComboBox<PhysicsPresetGroup>()
    private val applyButton = CButton(Messages.translate("CUBI-0712")) { applySelectedPreset() }
    private val saveButton = CDlgButton(Messages.translate("CUB3-1471")) { showSaveDialog() }
    private val presets = PresetSettings()
    private var eventListener: (PhysicsEditorPanel.Event, Any?) -> Unit = { _, _ -> }

    init {
        presets.refreshPresetList()
    }

    override fun createContent(): CWidget = CHBox().apply {
        setPadding(CInsets(0, 4, 0, 4))
        +CLabel(Messages.translate("CUB3-1507"))
        +CSpacer(8)
        +CHBox().apply { setJComponent(presetCombo) }
        +CSpacer(8)
        +applyButton
        +CSpacer(8)
        +saveButton
    }

    /** [listener] is told of the changes this part makes (a preset applied to the pendulum). */
    fun setEventListener(listener: (PhysicsEditorPanel.Event, Any?) -> Unit) {
        eventListener = listener
    }

    /** What this part tells its listener. */
    fun onChanged(): (PhysicsEditorPanel.Event, Any?) -> Unit = eventListener

    fun presetCombo(): JComboBox<PhysicsPresetGroup>? = presetCombo

    /** The pendulum presets. */
    fun settings(): PresetSettings = presets

    override fun dispatchEvent(event: PhysicsEditorPanel.Event, data: Any?) {
        when (event) {
            // Only a null value rebuilds the combo. A named value comes from applying a preset,
            // which leaves the list as it is.
            PhysicsEditorPanel.Event.EVENT_UPDATE_PRESET_PHYSICS_MODEL -> if (data == null) presets.refreshPresetList()
            // Apply is enabled only while a setting is selected.
            PhysicsEditorPanel.Event.EVENT_SELECT_GROUP -> applyButton.isEnabled = model.getSource() != null
            else -> {}
        }
    }

    /** Records the presets in the viewer's undo history before they change. */
    fun beginChange() {
        // Undo or redo writes the restored presets to the file and refills the combo.
        panel.viewerPanel.mainUI.undoManager.addEdit(PhysicsPresetEdit(PhysicsSettingsModel.presetManager.getPreset()).also { edit ->
            edit.setOnUndoRedo {
                presets.commit()
                presets.refreshPresetList()
            }
        })
    }

    /** Selects the preset called [name] and gives its pendulum to the selected setting. */
    fun updateSettings(name: String) {
        // When no preset has that name, nothing is selected or applied.
        val index = (0 until presetCombo.itemCount).firstOrNull { presetCombo.getItemAt(it).name == name } ?: return
        presetCombo.selectedIndex = index
        applySelectedPreset()
    }

    /** Keeps the pendulum of the selected setting as the preset [name], replacing one of that name. */
    fun savePreset(name: String) {
        // This is recorded before the list changes, so undo restores the presets as they were.
        beginChange()
        presets.addPreset(presets.findPreset(name))
        presets.sortPresets()
        presets.commit()
        presets.refreshPresetList()
        // Sorting moved the preset, so it is found again by name. -1 clears the selection when it
        // is not found.
        presetCombo.selectedIndex = (0 until presetCombo.itemCount).firstOrNull { presetCombo.getItemAt(it).name == name } ?: -1
    }

    private fun applySelectedPreset() {
        val preset = presetCombo.selectedItem as? PhysicsPresetGroup ?: return
        val source = model.getSource() ?: return
        // Undo and redo send the same event as applying does, so the other parts reload either
        // way.
        model.recordEdit { eventListener(PhysicsEditorPanel.Event.EVENT_UPDATE_PRESET_PHYSICS_MODEL, preset.name) }
        source.setVertexSettingFromPreset(preset)
        model.commit()
        eventListener(PhysicsEditorPanel.Event.EVENT_UPDATE_PRESET_PHYSICS_MODEL, preset.name)
    }

    private fun showSaveDialog() {
        // Without a selected setting there is no pendulum to keep.
        if (model.getSource() == null) return
        val field = CTextField()
        field.setPrefWidth(PhysicsDialogSupport.renameFieldWidth)
        val dialog = PopupWindow(Messages.translate("CUB3-1471"), ownerWindow())
        dialog.setSize(PhysicsDialogSupport.renameDialogWidth, PhysicsDialogSupport.renameDialogHeight)
        dialog.setContent(CHBox().apply {
            setMargin(CInsets(8, 8, 0, 8))
            +CLabel(Messages.translate("CUB3-1486"))
            +CSpacer(8, 0)
            +field
        })
        // OK is enabled only for a non-blank name that no preset has after trimming. The saved
        // name is trimmed the same way.
        dialog.setEnabledCheck { field.text.isNotBlank() && !presets.hasPresetNamed(field.text.trim()) }
        dialog.setOnConfirm {
            savePreset(field.text.trim())
            dialog.dispose()
        }
        dialog.setOnCancel { dialog.dispose() }
        dialog.show()
    }

    /** The pendulum presets of the application, kept in the user's preset file. */
    inner class PresetSettings {
        /**
         * This is read from the preset manager on every access, so it always shows the current
         * presets.
         */
        private val groups: MutableList<CPhysicsPreset.Group>
            get() = PhysicsSettingsModel.presetManager.getPreset().physicsModelGroup

        /** The pendulum of the selected setting as a preset called [name]. */
        fun findPreset(name: String): CPhysicsPreset.Group =
            PhysicsPresetGroup.createGroup(name, model.getSource()?.vertices ?: com.telvifen.type.CArrayList())

        /** Adds [preset]; a preset of the same name is replaced. */
        fun addPreset(preset: CPhysicsPreset.Group) {
            // A replaced preset keeps its place until sortPresets orders the list.
            val index = groups.indexOfFirst { it.name == preset.name }
            if (index >= 0) groups[index] = preset else groups.add(preset)
        }

        fun sortPresets() {
            groups.sortBy { it.name }
        }

        fun hasPresetNamed(name: String): Boolean = groups.any { it.name == name }

        /** Saves the presets to the user's preset file. */
        fun commit() {
            PhysicsSettingsModel.presetManager.savePresetFile(PhysicsSettingsModel.presetFile())
        }

        /** Fills the combo again from the presets, keeping the selection by name. */
        fun refreshPresetList() {
            // The name is read before removeAllItems clears the selection.
            val selected = (presetCombo.selectedItem as? PhysicsPresetGroup)?.name
            presetCombo.removeAllItems()
            for (group in groups) presetCombo.addItem(PhysicsPresetGroup(group.deepCopy(), null))
            val index = (0 until presetCombo.itemCount).firstOrNull { presetCombo.getItemAt(it).name == selected }
            // When the old name is gone, the first preset is selected, or -1 when there are none.
            presetCombo.selectedIndex = index ?: if (presetCombo.itemCount > 0) 0 else -1
        }
    }
}
