/*
 * A no-argument callback that sets the given palette active.
 */
package com.telvifen.cubism.view.palette.parameter

class ParamPaneResetHandler(private val palette: ParameterPalette) : Function0<Unit> {

    override fun invoke() {
        palette.setActive(true)
    }
}
