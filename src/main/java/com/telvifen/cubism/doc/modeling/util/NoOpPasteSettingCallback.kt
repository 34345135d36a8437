/*
 * Callback that does nothing when invoked, for slots needing a no-argument function.
 */
package com.telvifen.cubism.doc.modeling.util

internal object NoOpPasteSettingCallback : () -> Unit {
    override fun invoke() {
        // no-op
    }
}
