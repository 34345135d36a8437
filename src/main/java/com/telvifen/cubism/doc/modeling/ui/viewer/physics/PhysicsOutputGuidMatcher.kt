/*
 * Predicate that is true when a CPhysicsOutput's guid uuidString equals the given string, usable
 * with find or filter.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer.physics

import com.telvifen.cubism.doc.gameData.physics.CPhysicsOutput

private class PhysicsOutputGuidMatcher(val uuidString: String) : (CPhysicsOutput) -> Boolean {

    override fun invoke(it: CPhysicsOutput): Boolean {
        return it.guid.uuidString == uuidString
    }
}
