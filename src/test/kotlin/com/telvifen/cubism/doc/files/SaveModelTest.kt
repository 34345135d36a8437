package com.telvifen.cubism.doc.files

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.appCtrl
import com.telvifen.cubism.EditorFixture.awaitClosed
import com.telvifen.cubism.EditorFixture.choose
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.EditorFixture.press
import com.telvifen.cubism.doc.model.CModelSource
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/** File > Save As and Save of a model: the file chosen is written, and a failed write is offered again. */
class SaveModelTest {

    @TempDir
    lateinit var dir: File

    @Test
    fun saveAsWritesTheChosenFileAndAFailedSaveCanBeRetried() {
        val doc = EditorFixture.newModel()
        // Touches the document's modification time first, so the save that follows has a change to
        // clear from isModifiedAfterSaving.
        onUi { doc.updateLastModifiedTime() }
        val file = File(dir, "face.cmo3")

        // without a licence File > Save As and Save are off: what they run past the gate
        assertFalse(EditorFixture.reachable("CMD_SAVE_AS"))
        assertFalse(EditorFixture.reachable("CMD_SAVE"))
        // The command is run later so that this thread stays free to wait for the chooser and
        // answer it.
        EditorFixture.commandLater("CMD_SAVE_AS")
        val chooser = EditorFixture.awaitDialog()
        choose(chooser, File(dir, "face")) // the extension is added
        awaitClosed(chooser)
        assertEquals(file, doc.file)
        assertFalse(doc.isModifiedAfterSaving)
        assertEquals(doc.modelSource.guid, CModelSource.load(file).guid)
        assertTrue(onUi { appCtrl.mainFrameCtrl.mainFrame.jFrame.title }.endsWith("face.cmo3"))

        // the file cannot be written: the editor asks to try again, and the second try succeeds
        onUi { doc.updateLastModifiedTime() }
        file.delete()
        // A directory under the file's name makes the write fail, which is what brings up the
        // retry dialog.
        file.mkdir()
        EditorFixture.commandLater("CMD_SAVE")
        val retry = EditorFixture.awaitDialog()
        // The directory goes before the retry is pressed, so the second attempt can create the
        // file.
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
