package com.telvifen.cubism.doc.files

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.appCtrl
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.doc.model.CModelSource
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.Component
import java.awt.Container
import java.io.File
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JFileChooser

/** File > Save As and Save of a model: the file chosen is written, and a failed write is offered again. */
class SaveModelTest {

    @TempDir
    lateinit var dir: File

    private fun all(c: Component): List<Component> = listOf(c) + ((c as? Container)?.components?.flatMap { all(it) } ?: emptyList())

    private fun press(dialog: JDialog, index: Int) = onUi { all(dialog).filterIsInstance<JButton>()[index].doClick() }

    private fun awaitClosed(dialog: JDialog) {
        val end = System.currentTimeMillis() + 10_000
        while (onUi { dialog.isShowing } && System.currentTimeMillis() < end) Thread.sleep(50)
        onUi { }
    }

    @Test
    fun saveAsWritesTheChosenFileAndAFailedSaveCanBeRetried() {
        val doc = EditorFixture.newModel()
        onUi { doc.updateLastModifiedTime() }
        val file = File(dir, "face.cmo3")

        EditorFixture.commandLater("CMD_SAVE_AS")
        val chooser = EditorFixture.awaitDialog()
        onUi {
            val fc = all(chooser).filterIsInstance<JFileChooser>().single()
            fc.selectedFile = File(dir, "face") // the extension is added
            fc.approveSelection()
        }
        awaitClosed(chooser)
        assertEquals(file, doc.file)
        assertFalse(doc.isModifiedAfterSaving)
        assertEquals(doc.modelSource.guid, CModelSource.load(file).guid)
        assertTrue(onUi { appCtrl.mainFrameCtrl.mainFrame.jFrame.title }.endsWith("face.cmo3"))

        // the file cannot be written: the editor asks to try again, and the second try succeeds
        onUi { doc.updateLastModifiedTime() }
        file.delete()
        file.mkdir()
        EditorFixture.commandLater("CMD_SAVE")
        val retry = EditorFixture.awaitDialog()
        file.delete()
        press(retry, 0)
        awaitClosed(retry)
        val saved = EditorFixture.awaitDialog() // written after all
        press(saved, 0)
        awaitClosed(saved)
        assertTrue(file.isFile)
        assertFalse(doc.isModifiedAfterSaving)
        assertEquals(doc.modelSource.guid, CModelSource.load(file).guid)
    }
}
