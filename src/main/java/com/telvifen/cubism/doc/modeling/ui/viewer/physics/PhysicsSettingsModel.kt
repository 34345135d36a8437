package com.telvifen.cubism.doc.modeling.ui.viewer.physics

import com.telvifen.cubism.appCtrlImpl.ui.physicsPreset.CPhysicsPreset
import com.telvifen.cubism.appCtrlImpl.ui.physicsPreset.PhysicsPresetGroup
import com.telvifen.cubism.appCtrlImpl.ui.physicsPreset.PhysicsPresetGroupItem
import com.telvifen.cubism.appCtrlImpl.ui.physicsPreset.PhysicsPresetManager
import com.telvifen.cubism.doc.gameData.physics.CPhysicsController.CPhysicsSourceType
import com.telvifen.cubism.doc.gameData.physics.CPhysicsInput
import com.telvifen.cubism.doc.gameData.physics.CPhysicsSettingsSource
import com.telvifen.cubism.doc.gameData.physics.CPhysicsSettingsSourceSet
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.ModelHandler
import com.telvifen.cubism.doc.modeling.ui.viewer.ViewerModelData
import com.telvifen.cubism.doc.modeling.ui.viewer.ViewerUI_Main
import com.telvifen.ui.control.CComboBox
import com.telvifen.util.ResourceUtils
import jp.lanlanex.util.UtURL
import res.Resources
import java.io.File
import kotlin.math.roundToInt

/**
 * What the physics settings panel edits: the physics settings of the viewer's model, the selected
 * setting, and the presets a new setting can start from.
 */
class PhysicsSettingsModel(private val mainUI: ViewerUI_Main) : PhysicsData {

    /**
     * Read on every access, so every method follows the viewer's current model source.
     */
    private val modelSource: CModelSource
        get() = mainUI.viewerData.modelSource

    fun getSourceSet(): CPhysicsSettingsSourceSet? = modelSource.physicsSettingsSourceSet

    /** The selected physics setting, or null when none is selected. */
    fun getSource(): CPhysicsSettingsSource? {
        val set = getSourceSet() ?: return null
        return set.get(set.selectedPhysicsSetting)
    }

    /** The physics setting at [index] in the set, or null. */
    fun getSource(index: Int): CPhysicsSettingsSource? = getSourceSet()?.get(index)

    fun currentSource(): CPhysicsSettingsSource? = getSource()

    /** The inputs of the selected setting. */
    fun inputs(): List<CPhysicsInput>? = getSource()?.inputs

    /** The summed weight of the inputs of [type] in the selected setting. */
    fun totalWeight(type: CPhysicsSourceType): Int =
        inputs()?.filter { it.type == type }?.sumOf { it.weight.roundToInt() } ?: 0

    /** The viewer's instance of the model. */
    fun getModel(): CModel? = mainUI.viewerData.modelData.model

    fun getHandler(): ModelHandler? = modelSource.handler

    fun getModelContext(): ViewerModelData = mainUI.viewerData.modelData

    /** A combo of the input presets, headed by the entry for "no preset". */
    fun getInputPresetCombo(): CComboBox<PhysicsPresetGroupItem> = createInputPresetCombo(modelSource)

    /** A combo of the pendulum presets, headed by the entry for "no preset". */
    fun getVertexPresetCombo(): CComboBox<PhysicsPresetGroup> = createVertexPresetCombo()

    /**
     * Ends an edit of the physics settings: the simulation takes up the changed setting, the
     * document is marked changed and the view is redrawn.
     */
    fun commit() {
        // The simulation takes up the changed setting before the document is marked and the view
        // is redrawn.
        getSource()?.updatePhysicsSettings()
        modelSource.document?.updateLastModifiedTime()
        mainUI.refreshView()
    }

    /**
     * Records the selected setting in the viewer's undo history before it is changed; after an
     * undo or redo of it [onUndoRedo] runs.
     */
    fun recordEdit(onUndoRedo: () -> Unit) {
        // With no selected setting, no undo entry is made and the change that follows is not
        // recorded.
        val source = getSource() ?: return
        val set = getSourceSet() ?: return
        val edit = PhysicsSettingEdit(source, set)
        mainUI.undoManager.addEdit(edit)
        edit.setOnUndoRedo {
            // The simulation takes up the restored setting before the caller's callback reloads
            // the UI.
            getSource()?.updatePhysicsSettings()
            onUndoRedo()
        }
    }

    /** Redraws after a value of the selected setting changed in place. */
    fun refresh() = commit()

    /**
     * Whether a setting can be edited: true when one is selected. With [reload] the selection is
     * checked first, and a selection that no longer exists moves to the first setting.
     */
    fun isEditable(reload: Boolean = true): Boolean {
        val set = getSourceSet() ?: return false
        if (reload && getSource() == null) {
            // Falls back to the first setting's guid. When that is null, the selection becomes
            // null.
            set.selectedPhysicsSetting = set.get(0)?.guid
        }
        return getSource() != null
    }

    /**
     * == true makes a missing set count as no name in use.
     */
    fun containsName(name: String): Boolean = getSourceSet()?.sources?.any { it.name == name } == true

    override fun isNameUsed(name: String): Boolean = containsName(name)

    /** Remembers [preset] as the input preset a new setting starts from next time. */
    fun applyPreset(preset: PhysicsPresetGroupItem) {
        // Kept in the companion object, so it carries over to every panel for as long as the
        // process runs.
        lastInputPresetName = preset.name
    }

    /** A new setting was added and selected: the simulation starts it from rest. */
    fun onSettingAdded() {
        getSource()?.setupPhysicsSettings()
        commit()
    }

    /**
     * A value typed into a pendulum cell, as stored: rounded to the three decimals the tables show,
     * [default] when it is not a number.
     */
    fun scaledValue(value: Float, default: Float): Float =
        if (value.isFinite()) (value * 1000f).roundToInt() / 1000f else default

    companion object {
        /**
         * One name serves both the built-in resource and the user's file.
         */
        private const val PRESET_FILE_NAME = "physics_preset40.xml"

        private var lastInputPresetName: String? = null

        /** The physics presets of the application: the built-in ones, replaced by the user's file. */
        val presetManager: PhysicsPresetManager by lazy {
            // Built on first use and kept for the rest of the process.
            PhysicsPresetManager().also { manager ->
                val builtIn = UtURL.getResource(Resources.root(), PRESET_FILE_NAME, null)
                // loadPresets runs only when the built-in resource is found.
                val loaded = builtIn != null && manager.loadPresets(builtIn, presetFile())
                // The defaults are merged in when loading failed, or when it left both groups
                // empty. If only one group is empty, the loaded presets are kept.
                if (!loaded || manager.getPreset().inputGroup.isEmpty() && manager.getPreset().physicsModelGroup.isEmpty()) {
                    manager.getPreset().mergePhysicsPreset(CPhysicsPreset.createDefault())
                }
            }
        }

        /**
         * The user's preset file, where changed presets are saved: in the data folder, where the
         * settings of an older version are moved to it under this name (ModelFileMigrator).
         */
        fun presetFile(): File = File(ResourceUtils.getDataDir(), PRESET_FILE_NAME)

        fun createInputPresetCombo(modelSource: CModelSource): CComboBox<PhysicsPresetGroupItem> {
            val none = PhysicsPresetGroupItem(CPhysicsPreset.Group(""), { null }, true)
            // Each item maps a preset parameter id to the guid of the matching parameter in this
            // model, or to null when the model has none.
            val items = listOf(none) + presetManager.getPreset().inputGroup.map { group ->
                PhysicsPresetGroupItem(group, { id -> modelSource.parameterSourceSet.firstOrNull { it.id.idString == id }?.guid })
            }
            // Opens on the last applied input preset, or on the none entry.
            return CComboBox(items).also { combo ->
                combo.selectedItem = items.firstOrNull { it.name == lastInputPresetName } ?: none
            }
        }

        fun createVertexPresetCombo(): CComboBox<PhysicsPresetGroup> {
            val none = PhysicsPresetGroup(CPhysicsPreset.Group(""), null, true)
            val items = listOf(none) + presetManager.getPreset().physicsModelGroup.map { PhysicsPresetGroup(it.deepCopy(), null) }
            // Unlike the input combo, this one always opens on the none entry.
            return CComboBox(items).also { it.selectedItem = none }
        }
    }
}
