/*
 * Predicate that is true when a CPhysicsInput's guid uuidString equals the given string, usable
 * with find or filter.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer.physics

import com.telvifen.cubism.doc.gameData.physics.CPhysicsInput

private class PhysicsInputGuidMatcher(val uuidString: String) : (CPhysicsInput) -> Boolean {

    override fun invoke(it: CPhysicsInput): Boolean {
        return it.guid.uuidString == uuidString
    }
}
