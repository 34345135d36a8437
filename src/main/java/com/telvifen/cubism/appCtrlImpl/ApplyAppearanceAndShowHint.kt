/*
 * Sets the glue strength on a view context's appearance setting and repaints the canvas. When
 * showHint is true, it also queues a second repaint, syncs the glue button of the current modeling
 * toolbar and shows a translated ON/OFF hint.
 */
package com.telvifen.cubism.appCtrlImpl

import app.text.Messages
import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.view.context.CEViewContext
import com.telvifen.cubism.view.context.toolbar.ModelingToolbar
import com.telvifen.util.UiThreads

internal class ApplyAppearanceAndShowHint(
    private val context: CEViewContext,
    private val ctrl: CEAppCtrl,
) : (Float, Boolean) -> Unit {
    override fun invoke(value: Float, showHint: Boolean) {
        context.appearanceSetting.glueStrength = value

        ctrl.completePack.repaintCanvas(true)

        if (showHint) {
            UiThreads.instance.invokeLater(RepaintCanvasTask(ctrl))

            // The toolbar checked belongs to the current view context, which may differ from
            // context, and the button follows that toolbar's own view's glue strength.
            val actionHandler = ctrl.completePack.currentViewContext?.viewContextMenu
            if (actionHandler is ModelingToolbar) {
                actionHandler.glueButtonEntity.setButtonSelected(
                    actionHandler.modelingView.appearanceSetting.glueStrength > 0,
                )
            }

            // A value above zero, such as 0.3, gives "ON"; zero or a negative value gives "OFF".
            val glue =
                if (context.appearanceSetting.glueStrength > 0f) "ON" else "OFF"
            val message = Messages.instance.translate("CUB3-0017").format(glue)
            ctrl.completePack.currentViewContext?.showHint(
                message,
                1.5f,
                "GlueOnOff"
            )
        }
    }
}
