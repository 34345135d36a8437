/*
 * Steps the brush shape of the active brush tool by one in either direction: the public methods
 * pass -1 or 1 to changeShape. changeShape picks the setting that matches the current tool mode,
 * changes its shape, then refreshes the tool palette and repaints the canvas.
 */
package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.cubism.view.palette.tool.toolMode.arrow.ToolMode_BrushSelection
import com.telvifen.cubism.view.palette.tool.toolMode.deformBrush.ToolMode_DeformBrush
import com.telvifen.cubism.view.palette.tool.toolMode.deformBrush.ToolMode_ReshapeWarpDeformerBrush

/** 브러시 형태 변경 헬퍼 */
object ToolShapeChanger {
    fun decreaseShape(ctrl: CEAppCtrl) {
        changeShape(ctrl, -1)
    }

    fun increaseShape(ctrl: CEAppCtrl) {
        changeShape(ctrl, 1)
    }

    /**
     * Only the three brush modes are handled; in any other mode nothing changes and nothing is
     * refreshed. What happens at either end of the shape range is left to changeShapeType.
     */
    private fun changeShape(ctrl: CEAppCtrl, i: Int) {
        val toolMode = ctrl.toolMode
        if (toolMode == ToolMode_BrushSelection) {
            AppSetting.tool.brushSelectionSetting.changeShapeType(i)
            //--- Palette更新 + Canvas再描画
            ctrl.updateManager.updateToolPalette()
            ctrl.updateManager.repaintCanvas()
        } else if (toolMode == ToolMode_DeformBrush) {
            AppSetting.tool.deformBrushSetting.changeShapeType(i)
            ctrl.updateManager.updateToolPalette()
            ctrl.updateManager.repaintCanvas()
        } else if (toolMode == ToolMode_ReshapeWarpDeformerBrush) {
            AppSetting.tool.reshapeWarpDeformerBrushSetting.changeShapeType(i)
            ctrl.updateManager.updateToolPalette()
            ctrl.updateManager.repaintCanvas()
        }
    }
}
