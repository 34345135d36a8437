package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.appCtrl
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.setting.AppSetting
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.awt.Component
import java.awt.Container
import javax.swing.AbstractButton
import javax.swing.JSpinner

/** The PSD import settings (margin): cancel puts the margin back, OK keeps it. */
class PsdImportSettingsTest {

    private fun all(c: Component): List<Component> = listOf(c) + ((c as? Container)?.components?.flatMap { all(it) } ?: emptyList())

    private fun setMarginAndPress(margin: Int, button: String) {
        EditorFixture.commandLater("CMD_PSD_IMPORT_MARGIN")
        val dialog = EditorFixture.awaitDialog()
        onUi {
            all(dialog).filterIsInstance<JSpinner>().single().value = margin
            all(dialog).filterIsInstance<AbstractButton>().single { it.text == button }.doClick()
        }
        onUi { }
    }

    @Test
    fun cancelPutsTheMarginBackAndOkKeepsIt() {
        appCtrl
        val before = AppSetting.psdImportSetting.margin
        try {
            setMarginAndPress(7, "Cancel")
            assertEquals(before, AppSetting.psdImportSetting.margin)
            setMarginAndPress(7, "OK")
            assertEquals(7f, AppSetting.psdImportSetting.margin)
        } finally {
            AppSetting.psdImportSetting.margin = before
        }
    }
}
