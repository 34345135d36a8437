/*
 * Saves two new 200×200 models from the default template into a temporary folder and opens them in
 * order through appCtrl.command_open. It then reads the Recent files submenu from the view
 * controller. The submenu is checked for newest-first order, for reopening an entry as a fresh
 * document that moves to the top, for the single Recent file item that opens the newest entry, and
 * for clearing. Every Swing read and click goes through onUi.
 */
package com.telvifen.cubism.view

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.appCtrl
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.modeling.CModelingDocument
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import javax.swing.JMenuItem

/** File > Recent file and Recent files: the files opened, newest first, opened again from the menu, and cleared. */
class RecentFilesTest {

    @TempDir
    lateinit var dir: File

    @Test
    fun openedFilesAreListedNewestFirstAndOpenAgainFromTheMenu() {
        appCtrl
        val files = listOf("first", "second").map { name ->
            File(dir, "$name.cmo3").also { CModelSource.createNew(CModelSource.defaultTemplate(), 200, 200).saveModel(it) }
        }
        // first.cmo3 is opened before second.cmo3, so second.cmo3 is the newest entry.
        files.forEach { onUi { appCtrl.command_open(it) } }
        val history = onUi { appCtrl.mainFrameCtrl.viewCtrl.menuFileRecentFiles().jMenu }
        // Only menu items are kept, and only the first two are compared, so entries already in the
        // list do not matter.
        val items = onUi { history.menuComponents.filterIsInstance<JMenuItem>() }
        assertEquals(listOf("second.cmo3", "first.cmo3"), items.take(2).map { it.text })

        // choosing the older entry opens that file again as a new document
        val before = onUi { appCtrl.currentDoc }
        // items[1] is first.cmo3, the older of the two.
        onUi { items[1].doClick() }
        val reopened = onUi { appCtrl.currentDoc } as CModelingDocument
        assertNotSame(before, reopened)
        assertEquals(files[0], reopened.file)
        // Reopening moves first.cmo3 to the top of the list.
        assertEquals("first.cmo3", onUi { history.menuComponents.filterIsInstance<JMenuItem>().first().text })

        // File > Recent file opens the newest entry again
        onUi { appCtrl.mainFrameCtrl.viewCtrl.menuItemFileRecentFile.jMenuItem.doClick() }
        val newest = onUi { appCtrl.currentDoc } as CModelingDocument
        assertNotSame(reopened, newest)
        // The newest entry is now first.cmo3, so Recent file opens files[0] again.
        assertEquals(files[0], newest.file)

        EditorFixture.click("CMD_CLEAR_RECENT_FILES")
        onUi {
            // After clearing, the submenu is empty, and both it and the Recent file item are
            // disabled.
            assertEquals(0, history.menuComponentCount)
            assertFalse(history.isEnabled)
            assertFalse(appCtrl.mainFrameCtrl.viewCtrl.menuItemFileRecentFile.isEnabled)
        }
    }
}
