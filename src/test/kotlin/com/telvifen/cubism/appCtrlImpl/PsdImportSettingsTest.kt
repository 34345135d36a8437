/*
 * Checks the PSD import margin dialog against the shared AppSetting. The value is set two ways:
 * put straight into the spinner, or typed as keystrokes into its formatted field without leaving
 * the field. Cancel must leave the stored margin as it was in both cases, and OK must store it.
 * The original margin is put back in a finally block, because AppSetting outlives this test.
 */
package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.appCtrl
import com.telvifen.cubism.EditorFixture.find
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.EditorFixture.press
import com.telvifen.cubism.setting.AppSetting
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import javax.swing.JFormattedTextField
import javax.swing.JSpinner

/** The PSD import settings (margin): cancel puts the margin back, typed in or not, OK keeps it. */
class PsdImportSettingsTest {

    /**
     * Setting the spinner's value commits it at once, unlike typing, so this covers the case where
     * the dialog already holds the new value when a button is pressed.
     */
    private fun setMarginAndPress(margin: Int, button: String) {
        val dialog = EditorFixture.clickItemForDialog("CMD_PSD_IMPORT_MARGIN")
        onUi {
            find<JSpinner>(dialog).single().value = margin
            press(dialog, button)
        }
        onUi { }
    }

    /** Types [margin] into the field of the margin, without leaving it, and presses [button]. */
    private fun typeMarginAndPress(margin: Int, button: String) {
        val dialog = EditorFixture.clickItemForDialog("CMD_PSD_IMPORT_MARGIN")
        val field = find<JFormattedTextField>(dialog).single()
        // Clearing the field first makes the typed digits the whole text rather than being
        // appended to the old margin.
        onUi { field.text = "" }
        EditorFixture.type(field, margin.toString())
        onUi { press(dialog, button) }
        // Waits until focus has left the field after the button press, so any commit triggered by
        // losing focus has happened before the margin is checked.
        EditorFixture.await { !field.isFocusOwner }
        onUi { }
    }

    @Test
    fun cancelPutsTheMarginBackAndOkKeepsIt() {
        appCtrl
        val before = AppSetting.psdImportSetting.margin
        try {
            setMarginAndPress(7, "Cancel")
            assertEquals(before, AppSetting.psdImportSetting.margin)
            typeMarginAndPress(9, "Cancel")
            assertEquals(before, AppSetting.psdImportSetting.margin)
            setMarginAndPress(7, "OK")
            // The margin is stored as a Float, so the Int 7 set in the spinner is compared as 7f.
            assertEquals(7f, AppSetting.psdImportSetting.margin)
        } finally {
            AppSetting.psdImportSetting.margin = before
        }
    }
}
