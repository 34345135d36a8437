/*
 * Drives File > Close on a model opened from disk and on a scene, then checks what the editor
 * drops. Views are counted across every view area of the window manager by the document they show,
 * and the file registry shows whether the opened file is still held. The model test marks the
 * document changed, answers no to the question, and expects the document, its view and its
 * registry entry gone, with the other model current. The scene test expects every scene of the
 * animation to leave together.
 */
package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.appCtrl
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.doc.animation.AnimationTestSupport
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

/** File > Close: a changed document is offered for saving, then its view tabs close and its file is let go; a scene closes with its animation. */
class CloseDocumentTest {

    /**
     * JUnit supplies a fresh temporary folder for each test, which holds the model file.
     */
    @TempDir
    lateinit var dir: File

    /**
     * Counts the view areas whose context shows doc; this must drop to zero once the document is
     * closed.
     */
    private fun views(doc: CModelingDocument) = onUi {
        appCtrl.mainFrameCtrl.viewManager.windowManager().getViewAreas().count { it.viewContext__testImpl?.doc === doc }
    }

    @Test
    fun closingAChangedModelAsksThenClosesItsViewsAndReleasesItsFile() {
        val other = EditorFixture.newModel()
        // The file is saved straight from a new 640 x 300 model source, so the Open dialog has a
        // real file to choose.
        val file = File(dir, "closed.cmo3").also { CModelSource.createNew(CModelSource.defaultTemplate(), 640, 300).saveModel(it) }
        EditorFixture.commandLater("CMD_OPEN")
        EditorFixture.choose(EditorFixture.awaitDialog(), file)
        onUi { }
        val doc = onUi { appCtrl.currentDoc } as CModelingDocument
        assertEquals(file, doc.file)
        assertEquals(1, views(doc))
        assertNotNull(onUi { FileInstanceRegistry.findByFile(file) })
        // Marking the document modified makes Close ask about saving instead of closing at once.
        onUi { doc.updateLastModifiedTime() }

        val question = EditorFixture.clickItemForDialog("CMD_CLOSE")
        EditorFixture.press(question, 1) // no: the changes are dropped
        EditorFixture.awaitClosed(question)
        onUi { }

        assertFalse(onUi { appCtrl.allDocs.contains(doc) })
        assertEquals(0, views(doc))
        assertNull(onUi { FileInstanceRegistry.findByFile(file) })
        // With the opened model gone, the model created first becomes the current document again.
        assertSame(other, onUi { appCtrl.currentDoc })
    }

    @Test
    fun closingASceneClosesItsAnimationWithEveryScene() {
        EditorFixture.newModel()
        val scene = AnimationTestSupport.addScene()
        val second = AnimationTestSupport.addScene()
        // Both scenes belong to one animation content and are listed in the order they were added.
        val scenes = onUi { scene.animationContent.sceneDocs }
        assertEquals(listOf(scene, second), scenes)

        EditorFixture.press(EditorFixture.clickItemForDialog("CMD_CLOSE"), 1) // no
        // The test polls until no scene remains in the document list, instead of checking right
        // after the answer.
        EditorFixture.await { appCtrl.allDocs.none { it in scenes } }
        assertEquals(0, onUi {
            appCtrl.mainFrameCtrl.viewManager.windowManager().getViewAreas().count { it.viewContext__testImpl?.doc in scenes }
        })
        assertFalse(onUi { appCtrl.currentDoc in scenes })
    }
}
