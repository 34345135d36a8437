/*
 * A singleton mouse-event callback that ignores the event and opens help from the shared
 * ParameterIdSpecDialog instance.
 */
package com.telvifen.cubism.view.palette.parts.a

import com.telvifen.cubism.view.dialog.ParameterIdSpecDialog
import com.telvifen.ui.event.WidgetMouseEvent

/**
 * マウスイベントでダイアログを表示する.
 */
internal object EventCloseHandler : (WidgetMouseEvent) -> Unit {
    override fun invoke(event: WidgetMouseEvent) {
        ParameterIdSpecDialog.instance.showHelp()
    }
}
