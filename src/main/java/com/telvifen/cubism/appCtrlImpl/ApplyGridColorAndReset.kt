/*
 * Stores a grid color and a grid size in the shared settings, flags modeling views for a render
 * reset and repaints. The result is always true.
 */
package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.cubism.view.context.gridPanel.GridPanelEntity
import com.telvifen.type.CColor

internal class ApplyGridColorAndReset(
    private val color: CColor,
    private val gridSize: Int,
    private val ctrl: CEAppCtrl,
) : () -> Boolean {
    override fun invoke(): Boolean {
        AppSetting.DeveloperSetting.gridSelectColor = color
        GridPanelEntity.GridSetting.instance.updateGridSize(gridSize)

        // すべてのモデリングビューのresetFlgを立てる
        ctrl.completePack
            .allViewContext
            .filterIsInstance<CEViewContext_ModelingView>()
            .forEach { viewContext -> viewContext.drawImpl.renderState().resetFlg = true }

        ctrl.completePack.updateManager.repaintCanvas()

        return true
    }
}
