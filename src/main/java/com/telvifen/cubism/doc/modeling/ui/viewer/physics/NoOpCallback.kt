/*
 * A single shared callback that does nothing when invoked.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer.physics

internal object NoOpCallback : () -> kotlin.Unit {
    override fun invoke() {
        doNothing()
    }

    fun doNothing() {
    }
}
