package com.telvifen.uibuilder

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.onUi
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Frame
import java.awt.event.InputEvent
import java.awt.event.MouseEvent
import java.io.File
import java.nio.file.Files
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JMenu
import javax.swing.JMenuItem
import javax.swing.JTextField
import javax.swing.JTree
import javax.swing.MenuElement
import javax.swing.SwingUtilities

/** The UI Builder's start: its main window opens; a layout is opened, edited and saved through its menus. */
class UBAppCtrlTest {

    @Test
    fun theStartOpensTheBuilderWindowWhereALayoutIsEditedAndSavedAs() {
        // the data folder of the test run
        EditorFixture.appCtrl
        UBAppCtrl.main(arrayOf())
        EditorFixture.await { Frame.getFrames().any { it.isShowing && it.title == "UI Builder" } }
        val frame = onUi { Frame.getFrames().single { it.isShowing && it.title == "UI Builder" } as JFrame }
        val saved = File(Files.createTempDirectory(File("target").absoluteFile.toPath(), "ub").toFile(), "edited.cx")

        open(frame, File("src/main/resources/com/telvifen/cubism/view/palette/log/CEPaletteCtrl_Log.cx"))
        assertEquals(listOf("CBorderPane", "CHBox", "CSimplePane", "CHBox"), rows(frame))
        selectRow(frame, 1)
        click(frame, "CMD_INSERT(com.telvifen.ui.control.CButton)")
        selectRow(frame, 4)
        click(frame, "CMD_DELETE")
        choose(frame, "CMD_SAVE_AS", saved)
        // the opened layout's ids are written back
        assertTrue(saved.readText().contains("cx:id=\"mainContainer\""))
        // a new document first, so the rows below are the saved file's
        click(frame, "CMD_NEW")
        open(frame, saved)

        assertEquals(listOf("CBorderPane", "CSimplePane", "CHBox", "CButton"), rows(frame))
        // Help > About opens a window that can be read
        click(frame, "CMD_ABOUT")
        assertTrue(onUi { Frame.getFrames().single { it.isShowing && it.title == "About" }.width } > 100)
        onUi { Frame.getFrames().filter { it.title.startsWith("UI Builder") || it.title == "About" }.forEach { it.dispose() } }
    }

    /** File > Save of a new layout asks for a file once; the next File > Save writes to that file without asking again. */
    @Test
    fun aNewLayoutSavedOnceIsSavedAgainToItsFile() {
        val frame = startBuilder()
        val saved = File(Files.createTempDirectory(File("target").absoluteFile.toPath(), "ub").toFile(), "new.cx")
        val before = EditorFixture.openDialogs()
        try {
            click(frame, "CMD_NEW")
            choose(frame, "CMD_SAVE", saved)
            assertTrue(saved.delete())
            SwingUtilities.invokeLater { item(frame, "CMD_SAVE").doClick(0) }
            EditorFixture.await { saved.exists() || EditorFixture.openDialogs().any { it !in before } }
            assertTrue(saved.exists())
        } finally {
            onUi { EditorFixture.openDialogs().filter { it !in before }.forEach { it.dispose() } }
            onUi { Frame.getFrames().filter { it.title.startsWith("UI Builder") }.forEach { it.dispose() } }
        }
    }

    /** Text typed into the inspector's search box leaves only the properties whose names contain it. */
    @Test
    fun theSearchBoxNarrowsTheInspectorToTheMatchingProperties() {
        val frame = startBuilder()
        try {
            click(frame, "CMD_NEW")
            // nothing of the new layout is inspected yet, so the search box is the window's only text field
            val search = EditorFixture.find<JTextField>(frame.contentPane).single()
            selectRow(frame, 0)
            fun labels() = EditorFixture.find<JLabel>(frame.contentPane).filter { it.isShowing }.map { it.text }
            EditorFixture.await { "Spacing" in labels() }
            EditorFixture.type(search, "prefw")
            EditorFixture.await { "Spacing" !in labels() }
            assertTrue("Pref Width" in onUi { labels() })
        } finally {
            onUi { Frame.getFrames().filter { it.title.startsWith("UI Builder") }.forEach { it.dispose() } }
        }
    }

    /** Starts the builder as its main does, in the data folder of the test run, and returns its window. */
    private fun startBuilder(): JFrame {
        EditorFixture.appCtrl
        UBAppCtrl.main(arrayOf())
        EditorFixture.await { Frame.getFrames().any { it.isShowing && it.title.startsWith("UI Builder") } }
        return onUi { Frame.getFrames().single { it.isShowing && it.title.startsWith("UI Builder") } as JFrame }
    }

    private fun item(frame: JFrame, cmd: String): JMenuItem = onUi {
        fun items(e: MenuElement): List<MenuElement> = listOf(e) + e.subElements.flatMap { items(it) }
        items(frame.jMenuBar).filterIsInstance<JMenuItem>().single { it !is JMenu && it.actionCommand == cmd }
    }

    private fun click(frame: JFrame, cmd: String) = onUi { item(frame, cmd).doClick(0) }

    /** Clicks the item of [cmd] and picks [file] in the file chooser it opens. */
    private fun choose(frame: JFrame, cmd: String, file: File) {
        val dialog = EditorFixture.clickForDialog(item(frame, cmd))
        EditorFixture.choose(dialog, file)
        EditorFixture.awaitClosed(dialog)
    }

    private fun open(frame: JFrame, file: File) = choose(frame, "CMD_OPEN", file)

    /** The hierarchy palette: the tree that shows its root (the document's root widget). */
    private fun hierarchy(frame: JFrame): JTree = EditorFixture.find<JTree>(frame.contentPane).single { it.isRootVisible }

    private fun rows(frame: JFrame): List<String> = onUi {
        val tree = hierarchy(frame)
        (0 until tree.rowCount).map { tree.getPathForRow(it).lastPathComponent.toString() }
    }

    /** A click on row [row] of the hierarchy palette. */
    private fun selectRow(frame: JFrame, row: Int) = onUi {
        val tree = hierarchy(frame)
        val r = tree.getRowBounds(row)
        for ((id, mask) in listOf(MouseEvent.MOUSE_PRESSED to InputEvent.BUTTON1_DOWN_MASK, MouseEvent.MOUSE_RELEASED to 0)) {
            tree.dispatchEvent(MouseEvent(tree, id, System.currentTimeMillis(), mask, r.x + 4, r.y + r.height / 2, 1, false, MouseEvent.BUTTON1))
        }
    }
}
