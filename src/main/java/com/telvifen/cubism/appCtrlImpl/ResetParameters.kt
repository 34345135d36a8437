/*
 * Wraps a parameter palette so that calling this object resets that palette.
 */
package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.view.palette.parameter.ParameterPalette

internal class ResetParameters(
    private val palette: ParameterPalette,
) : () -> Unit {
    override fun invoke() {
        palette.reset()
    }
}
