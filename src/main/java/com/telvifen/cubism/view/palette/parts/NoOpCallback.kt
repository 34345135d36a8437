/*
 * Same empty parameterless callback shape as NoOpAction; invoking it has no effect.
 */
package com.telvifen.cubism.view.palette.parts

internal object NoOpCallback : () -> Unit {
    override fun invoke() {
    }
}
