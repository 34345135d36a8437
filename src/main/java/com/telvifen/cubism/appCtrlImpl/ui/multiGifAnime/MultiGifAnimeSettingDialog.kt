/*
 * Shows an option dialog for the animated GIF export settings and copies the edited values back
 * into the given MultiGifAnimeSetting only when the dialog is approved. Each setting gets one row
 * of a two-column grid, with the raw field name as its label and a spinner, combo box or check box
 * loaded from the setting.
 */
package com.telvifen.cubism.appCtrlImpl.ui.multiGifAnime

import com.telvifen.ui.window.WindowShowHelper
import jp.lanlanex.ui.dialog.OptionDialog
import java.awt.Component
import java.awt.GridLayout
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JSpinner
import javax.swing.SpinnerNumberModel

/**
 * アニメーションGIF書き出しの設定ダイアログ: the size, the range, the quality, the loop, the
 * transparency and the error diffusion of a [MultiGifAnimeSetting]. The labels are the names of
 * the settings.
 */
object MultiGifAnimeSettingDialog {

    /** Shows [setting] for editing; true when the user approved, with the values put into [setting]. */
    fun show(owner: Component, setting: MultiGifAnimeSetting): Boolean {
        // Width and height are limited to 1..8192 in steps of 1. SpinnerNumberModel rejects a
        // starting value outside that range with IllegalArgumentException, so the setting's size
        // must already lie inside it.
        val width = JSpinner(SpinnerNumberModel(setting.width, 1, 8192, 1))
        val height = JSpinner(SpinnerNumberModel(setting.height, 1, 8192, 1))
        val range = JComboBox(MultiGifAnimeSetting.ExportRange.values()).apply { selectedItem = setting.range }
        val highQuality = JCheckBox("", setting.isHighQuality)
        val loop = JCheckBox("", setting.isLoop)
        val useAlpha = JCheckBox("", setting.isUseAlpha)
        val errorDiffusion = JCheckBox("", setting.isErrorDiffusion)
        // Zero rows with two columns lets the grid add one row per label and control pair, with 8
        // px horizontal and 4 px vertical gaps.
        val panel = JPanel(GridLayout(0, 2, 8, 4))
        for ((name, control) in listOf("width" to width, "height" to height, "range" to range, "highQuality" to highQuality,
                "loop" to loop, "useAlpha" to useAlpha, "errorDiffusion" to errorDiffusion)) {
            panel.add(JLabel(name))
            panel.add(control)
        }

        val dialog = OptionDialog.create(owner, "menuItem_export_scene_as_animated_gif")
        dialog.setContent(panel)
        dialog.pack()
        dialog.setLocationRelativeTo(owner)
        WindowShowHelper.show(dialog)
        // isApproved is read once show returns. Any outcome other than approval leaves the setting
        // untouched, so cancelling keeps the previous values.
        if (!dialog.isApproved()) return false

        // The casts hold because the spinner models were built from Int values and the combo box
        // from ExportRange values.
        setting.width = width.value as Int
        setting.height = height.value as Int
        setting.range = range.selectedItem as MultiGifAnimeSetting.ExportRange
        setting.isHighQuality = highQuality.isSelected
        setting.isLoop = loop.isSelected
        setting.isUseAlpha = useAlpha.isSelected
        setting.isErrorDiffusion = errorDiffusion.isSelected
        return true
    }
}
