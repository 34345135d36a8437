package com.telvifen.cubism.doc.modeling.ui.viewer.physics

import com.telvifen.cubism.appCtrlImpl.ui.physicsPreset.PhysicsPresetInput
import com.telvifen.cubism.appCtrlImpl.ui.physicsPreset.PhysicsPresetVertex
import com.telvifen.cubism.doc.gameData.physics.CPhysicsSettingsSource
import com.telvifen.cubism.doc.gameData.physics.CPhysicsSettingsSourceSet
import com.telvifen.cubism.doc.model.ModelHandler
import com.telvifen.cubism.doc.modeling.ui.viewer.ViewerData
import com.telvifen.ui.control.CComboBox

/**
 * What the list of physics settings ([ViewerPhysics_GroupList]) edits: the physics settings of the
 * viewer's model, by row, and the presets a new setting can start from.
 */
class PhysicsEditContext(private val viewerData: ViewerData) : PhysicsData {

    val modelHandler: ModelHandler?
        get() = viewerData.modelSource.handler

    /**
     * Both values are read from the viewer's model on every access, so they follow the current
     * model.
     */
    val editingSourceSet: CPhysicsSettingsSourceSet?
        get() = viewerData.modelSource.physicsSettingsSourceSet

    /** A combo of the input presets, headed by "no preset" (null). */
    val inputPresetComboBox: CComboBox<PhysicsPresetInput?>
        get() = CComboBox(listOf<PhysicsPresetInput?>(null) + PhysicsSettingsModel.createInputPresetCombo(viewerData.modelSource).items.filter { !it.isEnabled })

    /** A combo of the pendulum presets, headed by "no preset" (null). */
    val vertexPresetComboBox: CComboBox<PhysicsPresetVertex?>
        get() = CComboBox(listOf<PhysicsPresetVertex?>(null) + PhysicsSettingsModel.createVertexPresetCombo().items.filter { !it.isEnabled })

    /** The setting shown in [row] of the list (the list follows the order of the set). */
    fun sourceAt(row: Int): CPhysicsSettingsSource? = editingSourceSet?.get(row)

    /** The settings changed: the simulation takes them up and the document is marked changed. */
    fun refreshSettings() {
        // Every setting is updated, not only the one that changed.
        editingSourceSet?.sources?.forEach { it.updatePhysicsSettings() }
        viewerData.document.updateLastModifiedTime()
    }

    /** Keeps the selected setting valid: when it is gone, the first setting is selected. */
    fun refreshSelection() {
        // Without a settings set, there is nothing to select.
        val set = editingSourceSet ?: return
        // A selection that no longer resolves falls back to the first setting. With no settings,
        // it becomes null.
        if (set.get(set.selectedPhysicsSetting) == null) {
            set.selectedPhysicsSetting = set.get(0)?.guid
        }
    }

    /**
     * When there is no settings set, this is false, so any name counts as unused.
     */
    override fun isNameUsed(name: String): Boolean = editingSourceSet?.sources?.any { it.name == name } == true
}
