/*
 * Action that does nothing when invoked, for slots needing a no-argument callback.
 */
package com.telvifen.cubism.doc.modeling.util

internal object EmptyPasteSettingAction : () -> Unit {
    override fun invoke() {
        // no-op
    }
}
