/*
 * Mouse handler that ignores its event and opens the parameter ID spec help dialog.
 */
package com.telvifen.cubism.view.palette.parts

import com.telvifen.cubism.view.dialog.ParameterIdSpecDialog
import com.telvifen.ui.event.WidgetMouseEvent

object ParameterIdSpecAction : (WidgetMouseEvent) -> Unit {
    override fun invoke(e: WidgetMouseEvent) {
        ParameterIdSpecDialog.showHelp()
    }
}
