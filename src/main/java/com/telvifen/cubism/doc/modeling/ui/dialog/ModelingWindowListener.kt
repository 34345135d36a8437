/*
 * Listens to window events: on activation it re-applies the size option from the checkbox's
 * selected state, and on closing it closes the helper's dialog.
 */
package com.telvifen.cubism.doc.modeling.ui.dialog

import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent

class ModelingWindowListener(
    private val helper: ModelingUiHelper,
    private val options: ModelingUiHelper.SizeOptions
) : WindowAdapter() {
    override fun windowActivated(e: WindowEvent?) {
        helper.applySizeOption(options.checkBox().isSelected)
    }

    override fun windowClosing(e: WindowEvent?) {
        helper.dialog().close()
    }
}
