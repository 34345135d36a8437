/*
 * Boolean callback that discards its value, for slots that require a listener.
 */
package com.telvifen.cubism.doc.modeling.util

internal object NoOpBooleanCallback : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        // no-op
    }
}
