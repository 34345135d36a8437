package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.find
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.EditorFixture.pushButtons
import com.telvifen.cubism.setting.AppSetting
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import javax.swing.JSpinner

/** The settings of the parameter bookmark labels (Animation menu): the label opacity set in its dialog is kept. */
class ParameterBookmarkSettingsTest {

    @Test
    fun theLabelOpacitySetInTheDialogIsKept() {
        val setting = AppSetting.animation.parameterBookmarkSetting
        val before = setting.labelOpacity
        try {
            EditorFixture.commandLater("CMD_PARAMETER_BOOKMARKS")
            val dialog = EditorFixture.awaitDialog()
            onUi {
                // window opacity, label opacity, label size
                find<JSpinner>(dialog)[1].value = 40
                pushButtons(dialog).first().doClick()
            }
            assertEquals(40, setting.labelOpacity)
        } finally {
            setting.labelOpacity = before
        }
    }
}
