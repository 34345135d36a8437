/*
 * Int callback that discards its value, for slots that require a listener.
 */
package com.telvifen.cubism.doc.modeling.util

internal object NoOpIntCallback : (Int) -> Unit {
    override fun invoke(value: Int) {
        // no-op
    }
}
