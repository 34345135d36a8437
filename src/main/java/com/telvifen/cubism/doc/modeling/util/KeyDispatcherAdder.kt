package com.telvifen.cubism.doc.modeling.util

import com.telvifen.ui.event.ComponentEventWrapper
import java.awt.KeyEventDispatcher
import java.awt.KeyboardFocusManager

/**
 * Handler of a component event of the paste settings dialog; KeyDispatcherRemover undoes it with
 * the same manager and dispatcher.
 */
internal class KeyDispatcherAdder(
    private val keyboardFocusManager: KeyboardFocusManager,
    private val dispatcher: KeyEventDispatcher,
    private val dialog: PasteSettingDialog,
) : (ComponentEventWrapper) -> Unit {
    /**
     * Adds the key dispatcher when the component event arrives, then redraws; KeyDispatcherRemover
     * removes the same dispatcher again.
     */
    override fun invoke(event: ComponentEventWrapper) {
        // KeyboardFocusManager takes no action for a null dispatcher.
        keyboardFocusManager.addKeyEventDispatcher(dispatcher)
        dialog.completePack.repaintCanvas()
    }
}
