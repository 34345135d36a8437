/*
 * Parameterless callback with an empty body, so invoking it changes nothing.
 */
package com.telvifen.cubism.view.palette.parts

internal object NoOpAction : () -> Unit {
    override fun invoke() {
    }
}
