package com.telvifen.cubism.doc.modeling.util

/**
 * Callback with no effect, for a slot that requires a zero-argument function.
 */
internal object PasteSettingDialog1 : () -> Unit {
    override fun invoke() {
        // no-op
    }
}
