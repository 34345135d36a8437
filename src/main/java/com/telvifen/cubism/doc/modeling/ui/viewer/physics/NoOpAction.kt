package com.telvifen.cubism.doc.modeling.ui.viewer.physics

import java.awt.event.ActionEvent
import javax.swing.AbstractAction

/**
 * Action for bindings that must consume an event without doing anything.
 * Also serves as a function that does nothing, for use when none is set.
 */
class NoOpAction internal constructor() : AbstractAction(), () -> Unit {
    override fun actionPerformed(e: ActionEvent) {
        // 何もしない
    }

    override fun invoke() {
    }
}
