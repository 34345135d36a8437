/*
 * Builds the tool settings page: three number fields for the point edit range, the hit test range
 * and the mesh editor's point edit range, each writing its app setting when it changes. The
 * starting values are captured at construction, and revertSettings writes them back.
 */
package com.telvifen.cubism.appCtrlImpl.ui.settings.display

import app.text.Messages
import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.appCtrlImpl.ui.display.BaseSettingsPanel
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.ui.CWidget
import com.telvifen.ui.control.CLabel

/**
 * ツール設定: the ranges (in pixels) within which a point is taken for editing and an object is hit.
 */
class ToolSettingsPage(appCtrl: CEAppCtrl) : BaseSettingsPanel(appCtrl) {
    private val pointEditRange: Float = AppSetting.tool.pointEditRangePx
    private val hitTestRange: Float = AppSetting.tool.hitTestRangePx
    private val meshEditorRange: Float = AppSetting.tool.pointEditRangePx_forMeshEditor

    override val pageTitle: String
        get() = Messages.translate("CUB3-0446")

    override fun buildPage() {
        val box = section(Messages.translate("CUB3-0446"))
        // Labels and fields alternate, so each label comes just before its field; the fields show
        // the Float settings truncated to Int (7.9 shows 7), accept 1 to 100, and store the value
        // back as a Float.
        val widgets = arrayOf<CWidget>(
            CLabel(Messages.translate("CUB3-0441")),
            numberField(value = pointEditRange.toInt(), min = 1, max = 100) { AppSetting.tool.pointEditRangePx = it.value.toFloat() },
            CLabel(Messages.translate("CUB3-0443")),
            numberField(value = hitTestRange.toInt(), min = 1, max = 100) { AppSetting.tool.hitTestRangePx = it.value.toFloat() },
            CLabel(Messages.translate("CUB3-0444")),
            numberField(value = meshEditorRange.toInt(), min = 1, max = 100) { AppSetting.tool.pointEditRangePx_forMeshEditor = it.value.toFloat() }
        )
        box.add(grid(3, 2, 20, widgets))
        contentContainer().add(box)
    }

    override fun revertSettings() {
        AppSetting.tool.pointEditRangePx = pointEditRange
        AppSetting.tool.hitTestRangePx = hitTestRange
        AppSetting.tool.pointEditRangePx_forMeshEditor = meshEditorRange
    }
}
