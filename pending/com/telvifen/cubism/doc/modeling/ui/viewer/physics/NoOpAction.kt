package com.telvifen.cubism.doc.modeling.ui.viewer.physics

import java.awt.event.ActionEvent
import javax.swing.AbstractAction

/**
 * Action for bindings that must consume an event without doing anything.
 */
class NoOpAction internal constructor() : AbstractAction() {
    override fun actionPerformed(e: ActionEvent) {
        // 何もしない
    }
}
