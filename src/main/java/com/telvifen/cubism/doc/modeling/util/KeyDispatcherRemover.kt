package com.telvifen.cubism.doc.modeling.util

import com.telvifen.ui.event.ComponentEventWrapper
import java.awt.KeyEventDispatcher
import java.awt.KeyboardFocusManager

/**
 * Counterpart of KeyDispatcherAdder; both redraw after changing the dispatcher chain.
 */
internal class KeyDispatcherRemover(
    private val keyboardFocusManager: KeyboardFocusManager,
    private val dispatcher: KeyEventDispatcher,
    private val dialog: PasteSettingDialog,
) : (ComponentEventWrapper) -> Unit {
    /**
     * Removes the dispatcher added in KeyDispatcherAdder, so the pair must receive the same
     * manager and dispatcher instance.
     */
    override fun invoke(event: ComponentEventWrapper) {
        // Removing null, or a dispatcher not in the chain, does nothing.
        keyboardFocusManager.removeKeyEventDispatcher(dispatcher)
        dialog.completePack.repaintCanvas()
    }
}
