package com.telvifen.cubism.doc.modeling.ui.viewer.physics

import com.telvifen.cubism.appCtrlImpl.ui.physicsPreset.CPhysicsPreset

/**
 * Predicate that matches a preset entry whose key equals the given value.
 */
private class PhysicsPresetEntryMatcher(val value: String) : (CPhysicsPreset.Entry) -> Boolean {

    override fun invoke(it: CPhysicsPreset.Entry): Boolean {
        return it.key() == value
    }
}
