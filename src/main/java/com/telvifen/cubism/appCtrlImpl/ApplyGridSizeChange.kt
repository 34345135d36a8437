/*
 * Applies a new grid size from a defaulted value, flags every modeling view's render state for
 * reset and repaints the canvas.
 */
package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.cubism.view.context.gridPanel.GridPanelEntity
import com.telvifen.ui.event.DefaultedValue

internal class ApplyGridSizeChange(
    private val ctrl: CEAppCtrl,
) : (DefaultedValue<Int>) -> Unit {
    override fun invoke(aDefaultedValue: DefaultedValue<Int>) {
        // Only value is read from the DefaultedValue; unlike ApplyGridColorAndReset, the grid
        // color is left alone and nothing is returned.
        GridPanelEntity.GridSetting.instance.updateGridSize(aDefaultedValue.value)

        // すべてのモデリングビューのresetFlgを立てる
        ctrl.completePack
            .allViewContext
            .filterIsInstance<CEViewContext_ModelingView>()
            .forEach { viewContext -> viewContext.drawImpl.renderState().resetFlg = true }

        ctrl.completePack.updateManager.repaintCanvas()
    }
}
