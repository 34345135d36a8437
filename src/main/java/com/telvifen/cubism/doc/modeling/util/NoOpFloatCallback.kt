/*
 * Float callback that discards its value, for slots that require a listener.
 */
package com.telvifen.cubism.doc.modeling.util

internal object NoOpFloatCallback : (Float) -> Unit {
    override fun invoke(value: Float) {
        // no-op
    }
}
