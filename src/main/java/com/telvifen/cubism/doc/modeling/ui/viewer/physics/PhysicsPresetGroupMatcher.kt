package com.telvifen.cubism.doc.modeling.ui.viewer.physics

import com.telvifen.cubism.appCtrlImpl.ui.physicsPreset.CPhysicsPreset

/**
 * Predicate that matches a preset group whose key equals the given value.
 */
private class PhysicsPresetGroupMatcher(val value: String) : (CPhysicsPreset.Group) -> Boolean {

    override fun invoke(it: CPhysicsPreset.Group): Boolean {
        return it.key() == value
    }
}
