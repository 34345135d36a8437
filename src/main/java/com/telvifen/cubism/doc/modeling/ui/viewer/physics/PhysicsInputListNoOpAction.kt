/*
 * Action whose handler does nothing when the action is performed.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer.physics

import java.awt.event.ActionEvent
import javax.swing.AbstractAction

class PhysicsInputListNoOpAction : AbstractAction() {
    override fun actionPerformed(event: ActionEvent) {
    }
}
