/*
 * Builds the input settings page: three check boxes under a pen-pressure section, each flipping
 * one pressure flag of the app settings as soon as it is clicked. The flags are read once when the
 * page is constructed, and revertSettings writes those values back so the page's edits can be
 * undone together.
 */
package com.telvifen.cubism.appCtrlImpl.ui.settings.display

import app.text.Messages
import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.appCtrlImpl.ui.display.BaseSettingsPanel
import com.telvifen.cubism.setting.AppSetting

/**
 * 入力設定: what the pen pressure changes (the brush size of the selection brush and the art-path
 * width and opacity brushes).
 */
class InputSettingsPage(appCtrl: CEAppCtrl) : BaseSettingsPanel(appCtrl) {
    /**
     * Snapshot taken at construction; it gives each box its initial state and is what
     * revertSettings restores.
     */
    private val selectionBrushPressure: Boolean = AppSetting.tool.brushSelectionSetting.isChangeBrushSizeByPressure
    private val opacityBrushPressure: Boolean = AppSetting.artPath.brushSetting_adjustOpacity.resizeByPressure
    private val widthBrushPressure: Boolean = AppSetting.artPath.brushSetting_adjustWidth.resizeByPressure

    override val pageTitle: String
        get() = Messages.identity("Input")

    override fun buildPage() {
        val pen = section(Messages.identity("Pen pressure"))
        // The action negates the stored flag rather than reading the box, so box and setting stay
        // in step only while nothing else changes the flag.
        pen.add(checkBox(Messages.translate("CUBI-0431"), selectionBrushPressure) {
            val s = AppSetting.tool.brushSelectionSetting
            s.isChangeBrushSizeByPressure = !s.isChangeBrushSizeByPressure
        })
        pen.add(checkBox(Messages.identity("Opacity brush"), opacityBrushPressure) {
            val s = AppSetting.artPath.brushSetting_adjustOpacity
            s.resizeByPressure = !s.resizeByPressure
        })
        pen.add(checkBox(Messages.identity("Width brush"), widthBrushPressure) {
            val s = AppSetting.artPath.brushSetting_adjustWidth
            s.resizeByPressure = !s.resizeByPressure
        })
        contentContainer().add(pen)
    }

    override fun revertSettings() {
        AppSetting.tool.brushSelectionSetting.isChangeBrushSizeByPressure = selectionBrushPressure
        AppSetting.artPath.brushSetting_adjustOpacity.resizeByPressure = opacityBrushPressure
        AppSetting.artPath.brushSetting_adjustWidth.resizeByPressure = widthBrushPressure
    }
}
