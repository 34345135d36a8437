/*
 * A no-argument callback that, when invoked, passes the held text field to the palette's
 * addGroupTrack.
 */
package com.telvifen.cubism.view.palette.timeline

import com.telvifen.ui.control.CTextField

internal class TextFieldAction(
    private val palette: InternalCtrl_TimelinePalette,
    private val field: CTextField,
) : () -> Unit {
    fun run() {
        palette.addGroupTrack(field)
    }

    override fun invoke() {
        run()
    }
}
