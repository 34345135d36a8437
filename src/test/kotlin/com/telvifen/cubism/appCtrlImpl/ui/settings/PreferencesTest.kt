package com.telvifen.cubism.appCtrlImpl.ui.settings

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.appCtrl
import com.telvifen.cubism.EditorFixture.awaitClosed
import com.telvifen.cubism.EditorFixture.find
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.EditorFixture.press
import com.telvifen.cubism.appCtrlImpl.ui.display.FileSettingsPage
import com.telvifen.cubism.appCtrlImpl.ui.display.GuiSettingsPanel
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.ui.FlatLaF.FlatLaFCommon
import com.telvifen.util.UUConfig
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.awt.event.KeyEvent
import javax.swing.AbstractButton
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JDialog
import javax.swing.JList

/** Edit > Preferences: a page chosen from the list shows its own controls; OK keeps a change, cancel can drop it; the keyboard chooses the theme. */
class PreferencesTest {

    /** Opens the dialog, shows the file page and ticks its compression box; the dialog. */
    private fun tickCompression(): JDialog {
        // The dialog opens over the main window, so the main window takes focus first.
        EditorFixture.focusMainWindow()
        val dialog = EditorFixture.clickItemForDialog("CMD_SETTINGS")
        onUi {
            val list = find<JList<*>>(dialog).first()
            // The page is found by its type rather than its place in the list.
            list.selectedIndex = (0 until list.model.size).single { list.model.getElementAt(it) is FileSettingsPage }
            // the file list section: recent files shown, autosave, compression
            find<JCheckBox>(dialog).filter { it.isShowing }[2].doClick()
        }
        return dialog
    }

    @Test
    fun okKeepsAChangeAndCancelCanPutItBack() {
        appCtrl
        val before = AppSetting.file.compressFiles
        try {
            val dialog = tickCompression()
            // The change applies at once, before OK.
            assertEquals(!before, AppSetting.file.compressFiles)
            EditorFixture.clearErrors()
            // Cancel asks a modal question that would block the UI thread, so the press is queued.
            java.awt.EventQueue.invokeLater { press(dialog, "Cancel") }
            val keep = EditorFixture.awaitDialog { it !== dialog }
            onUi { find<AbstractButton>(keep)[1].doClick() } // no: drop the changes
            awaitClosed(dialog)
            assertEquals(before, AppSetting.file.compressFiles)

            val again = tickCompression()
            press(again, "OK")
            awaitClosed(again)
            assertEquals(!before, AppSetting.file.compressFiles)
            // OK also writes the setting to the config under this key.
            assertEquals(!before, UUConfig.get<Any?>("AppSetting.File.compressFiles", null))
        } finally {
            // The setting is shared with later tests, so it is put back.
            AppSetting.file.compressFiles = before
        }
    }

    @Test
    fun theDownKeyOnTheThemeChoiceAppliesTheOtherThemeWithoutAnError() {
        appCtrl
        // Kept to restore the theme in the finally block.
        val before = FlatLaFCommon.ThemeManager.currentThemeMode()
        try {
            EditorFixture.focusMainWindow()
            val dialog = EditorFixture.clickItemForDialog("CMD_SETTINGS")
            val combo = onUi {
                val list = find<JList<*>>(dialog).first()
                list.selectedIndex = (0 until list.model.size).single { list.model.getElementAt(it) is GuiSettingsPanel }
                find<JComboBox<*>>(dialog).first { it.isShowing }.also { it.requestFocusInWindow() } // the theme
            }
            // requestFocusInWindow is asynchronous, so the keys wait until the combo owns the
            // focus.
            EditorFixture.await { combo.isFocusOwner }
            // An exception thrown on the UI thread would not reach this thread, so it is kept
            // here.
            var thrown: Throwable? = null
            // The theme change opens a modal notice, so the keys are sent from a queued task.
            java.awt.EventQueue.invokeLater {
                thrown = runCatching {
                    for (id in listOf(KeyEvent.KEY_PRESSED, KeyEvent.KEY_RELEASED))
                        // A press followed by a release, as a real key gives.
                        combo.dispatchEvent(KeyEvent(combo, id, System.currentTimeMillis(), 0, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED))
                }.exceptionOrNull()
            }
            EditorFixture.pressOk(EditorFixture.awaitDialog { it !== dialog }) // the notice of the new theme
            press(dialog, "OK")
            awaitClosed(dialog)
            // Checked only after the dialog closed, by which time the queued task has run.
            assertNull(thrown)
            // The theme the down key chooses is expected to be dark mode.
            assertEquals(FlatLaFCommon.ColorThemeMode.DarkMode, FlatLaFCommon.colorTheme)
        } finally {
            onUi { FlatLaFCommon.ThemeManager.applyThemeMode(before) }
        }
    }
}
