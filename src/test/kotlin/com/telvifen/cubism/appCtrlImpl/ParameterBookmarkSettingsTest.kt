package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.find
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.EditorFixture.pushButtons
import com.telvifen.cubism.setting.AppSetting
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import javax.swing.JSpinner

/**
 * The settings of the parameter bookmark labels (Animation menu): the label opacity set in its dialog is kept; the
 * menu's hide item hides the labels and shows its check.
 */
class ParameterBookmarkSettingsTest {

    @Test
    fun theLabelOpacitySetInTheDialogIsKept() {
        // The setting is shared by all tests, so its value is saved here and restored in finally.
        val setting = AppSetting.animation.parameterBookmarkSetting
        val before = setting.labelOpacity
        try {
            // Animation > Track > Parameter bookmark settings
            val dialog = EditorFixture.clickForDialog(EditorFixture.appCtrl.mainFrameCtrl.viewCtrl.menu_open_parameter_bookmark_setting.jMenuItem)
            onUi {
                // window opacity, label opacity, label size
                find<JSpinner>(dialog)[1].value = 40
                // The first push button confirms the dialog, and 40 must then be stored.
                pushButtons(dialog).first().doClick()
            }
            assertEquals(40, setting.labelOpacity)
        } finally {
            setting.labelOpacity = before
        }
    }

    @Test
    fun theHideLabelsItemHidesTheLabelsAndIsChecked() {
        val setting = AppSetting.animation.parameterBookmarkSetting
        val before = setting.hideParameterBookmarkLabel
        val item = EditorFixture.appCtrl.mainFrameCtrl.viewCtrl.menuItem_hideParameterBookmarkLabel.jMenuItem
        try {
            onUi { item.doClick() }
            assertEquals(!before, setting.hideParameterBookmarkLabel)
            assertEquals(!before, onUi { item.isSelected })
            // A second click toggles back, so the item's check and the setting stay in step both
            // ways.
            onUi { item.doClick() }
            assertEquals(before, setting.hideParameterBookmarkLabel)
            assertEquals(before, onUi { item.isSelected })
        } finally {
            setting.hideParameterBookmarkLabel = before
        }
    }
}
