package com.telvifen.cubism.appCtrlImpl.ui.physicsPreset

import com.telvifen.cubism.doc.gameData.physics.CPhysicsInput

/**
 * An input preset a physics setting can take its inputs from
 * ([com.telvifen.cubism.doc.gameData.physics.CPhysicsSettingsSource.setInputSettingFromPreset]).
 */
interface PhysicsPresetInput {
    /**
     * PhysicsPresetGroupItem also returns this from toString.
     */
    val name: String

    /** The inputs of the preset, bound to the parameters of the model at hand. */
    val inputs: List<CPhysicsInput>
}
