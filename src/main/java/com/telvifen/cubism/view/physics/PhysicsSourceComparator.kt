/*
 * Orders physics sources by ascending id; compareValues places null ids before non-null ones.
 */
package com.telvifen.cubism.view.physics

import com.telvifen.cubism.doc.gameData.physics.CPhysicsSettingsSourceSet

class PhysicsSourceComparator : Comparator<CPhysicsSettingsSourceSet.Source> {

    override fun compare(o: CPhysicsSettingsSourceSet.Source, o1: CPhysicsSettingsSourceSet.Source): Int =
        compareValues(o.id(), o1.id())
}
