package com.telvifen.cubism.appCtrlImpl.ui.physicsPreset

import com.telvifen.cubism.doc.gameData.physics.CPhysicsVertex

/**
 * A vertex preset a physics setting can take its vertices from
 * ([com.telvifen.cubism.doc.gameData.physics.CPhysicsSettingsSource.setVertexSettingFromPreset]).
 */
interface PhysicsPresetVertex {
    val name: String

    /** The vertices below the root, in chain order. */
    val vertices: List<CPhysicsVertex>
}
