/*
 * Function object that matches a physics vertex whose guid equals the one given at construction.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer.physics

import com.telvifen.cubism.doc.gameData.physics.CPhysicsVertex
import com.telvifen.type.CPhysicsDataGuid

internal class PhysicsInputListGuidPredicate(private val guid: CPhysicsDataGuid) :
    (CPhysicsVertex) -> Boolean {
    override fun invoke(vertex: CPhysicsVertex): Boolean {
        return vertex.guid == guid
    }
}
