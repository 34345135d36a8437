/*
 * Clicks the Korean item of the language menu and answers its two dialogs, then checks the saved
 * setting, the default locale, the menu checks and a reload of the saved locale; the finally block
 * restores the setting and locale.
 */
package app.text

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.appCtrl
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.util.UUConfig
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.Locale
import javax.swing.JMenu
import javax.swing.JMenuItem
import javax.swing.SwingUtilities

/** Edit > Settings > language: the choice is confirmed, kept for the next start, and checked in the menu. */
class LocaleSwitchTest {

    @Test
    fun choosingALanguageKeepsItForTheNextStart() {
        // Touching appCtrl starts the editor first, so the locale saved next is the one the
        // running editor has.
        appCtrl
        val before = Locale.getDefault()
        // Collects on the UI thread every leaf menu item whose command starts with
        // CMD_SET_LOCALE_, walking submenus recursively.
        val items = onUi {
            val bar = appCtrl.mainFrameCtrl.mainFrame.jFrame.jMenuBar
            fun walk(item: JMenuItem): List<JMenuItem> =
                if (item is JMenu) item.menuComponents.filterIsInstance<JMenuItem>().flatMap { walk(it) } else listOf(item)
            (0 until bar.menuCount).flatMap { walk(bar.getMenu(it)) }.filter { it.actionCommand?.startsWith("CMD_SET_LOCALE_") == true }
        }
        val korean = items.single { it.actionCommand == "CMD_SET_LOCALE_KO" }
        try {
            // Clicked later on the UI thread because the click opens a dialog, which would
            // otherwise block this test thread.
            SwingUtilities.invokeLater { korean.doClick() }
            val confirm = EditorFixture.awaitDialog()
            EditorFixture.press(confirm, 0) // yes: restart later
            EditorFixture.press(EditorFixture.awaitDialog { it !== confirm }, 0) // the notice
            // An empty UI task returns only after the events queued by closing the notice have
            // run.
            onUi { }

            assertEquals("ko", UUConfig.get<Any?>("Locale.Editor", null))
            assertEquals("ko", Locale.getDefault().language)
            onUi {
                assertTrue(korean.isSelected)
                assertFalse(items.single { it.actionCommand == "CMD_SET_LOCALE_EN" }.isSelected)
            }
            // what the next start reads
            Locale.setDefault(before)
            LocaleUtil.loadSavedLocale(LocaleUtil.Target2.EDITOR)
            assertEquals("ko", Locale.getDefault().language)
        } finally {
            // Clears the saved choice so later starts in this run read no saved language.
            UUConfig.set("Locale.Editor", null)
            Locale.setDefault(before)
            onUi { appCtrl.mainFrameCtrl.viewCtrl.updateLanguageSelection() }
        }
    }
}
