/*
 * Menu action that sets the enabled flag in PhysicsSettings from the check item's selected state
 * on each click.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer

import com.telvifen.cubism.doc.gameData.physics.PhysicsSettings
import com.telvifen.ui.event.ActionEventWrapper
import com.telvifen.ui.menu.CCheckMenuItem

internal class PhysicsToggleAction(private val item: CCheckMenuItem) :
    (ActionEventWrapper) -> Unit {
    override fun invoke(event: ActionEventWrapper) {
        PhysicsSettings.setEnabled(item.isSelected)
    }
}
