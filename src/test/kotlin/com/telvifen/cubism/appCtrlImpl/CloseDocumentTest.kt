package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.appCtrl
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.doc.files.FileInstanceRegistry
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.modeling.CModelingDocument
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/** File > Close: a changed model is offered for saving, then its view tabs close and its file is let go. */
class CloseDocumentTest {

    @TempDir
    lateinit var dir: File

    private fun views(doc: CModelingDocument) = onUi {
        appCtrl.mainFrameCtrl.viewManager.windowManager().getViewAreas().count { it.viewContext__testImpl?.doc === doc }
    }

    @Test
    fun closingAChangedModelAsksThenClosesItsViewsAndReleasesItsFile() {
        val other = EditorFixture.newModel()
        val file = File(dir, "closed.cmo3").also { CModelSource.createNew(CModelSource.defaultTemplate(), 640, 300).saveModel(it) }
        EditorFixture.commandLater("CMD_OPEN")
        EditorFixture.choose(EditorFixture.awaitDialog(), file)
        onUi { }
        val doc = onUi { appCtrl.getCurrentDoc() } as CModelingDocument
        assertEquals(file, doc.file)
        assertEquals(1, views(doc))
        assertNotNull(onUi { FileInstanceRegistry.findByFile(file) })
        onUi { doc.updateLastModifiedTime() }

        EditorFixture.commandLater("CMD_CLOSE")
        val question = EditorFixture.awaitDialog()
        EditorFixture.press(question, 1) // no: the changes are dropped
        EditorFixture.awaitClosed(question)
        onUi { }

        assertFalse(onUi { appCtrl.allDocs.contains(doc) })
        assertEquals(0, views(doc))
        assertNull(onUi { FileInstanceRegistry.findByFile(file) })
        assertSame(other, onUi { appCtrl.getCurrentDoc() })
    }
}
