/*
 * Drives the running editor through EditorFixture to check the ways a file can be opened, then
 * reads back which document is current. Test files are built in a JUnit temporary directory. The
 * model test opens files three ways: the Open command with its file chooser, a drop event built by
 * hand and handed to the main frame's drop target, and CECubismEditorApp.openFiles with plain
 * paths. The animation test opens one .can3 file by the Open command, the recent-files menu and a
 * drop. After each of these it counts the view areas bound to the current scene document and
 * expects exactly one.
 */
package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.CECubismEditorApp
import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.appCtrl
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.doc.animation.CAnimation
import com.telvifen.cubism.doc.animation.CSceneDocument
import com.telvifen.cubism.doc.animation.CSceneSource
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.modeling.CModelingDocument
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.Point
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.dnd.DnDConstants
import java.awt.dnd.DropTargetDropEvent
import java.io.File
import javax.swing.JMenuItem

/** Opening a model or animation file: File > Open (the start page's open), the recent list, a file dropped on the main window and the files named at the start. */
class OpenFileTest {

    /**
     * JUnit fills this with a fresh directory before each test, so files written by one test are
     * never seen by another.
     */
    @TempDir
    lateinit var dir: File

    /**
     * Saves a new model from the default template with the given canvas width and a height of 300.
     * Each call uses a different width, so checking pixelWidth shows which file's content was
     * actually loaded.
     */
    private fun modelFile(name: String, width: Int) = File(dir, "$name.cmo3").also {
        CModelSource.createNew(CModelSource.defaultTemplate(), width, 300).saveModel(it)
    }

    /**
     * The cast fails the test with a ClassCastException if the current document is not a modeling
     * document.
     */
    private fun current() = onUi { appCtrl.currentDoc } as CModelingDocument

    /** File > Open, [file] chosen in its file chooser. */
    private fun open(file: File) {
        // clickItemForDialog returns the dialog that CMD_OPEN brings up, and choose picks the file
        // in it. The empty onUi after it is one more pass on the UI thread before the checks run.
        EditorFixture.choose(EditorFixture.clickItemForDialog("CMD_OPEN"), file)
        onUi { }
    }

    /** [file] dragged from the desktop and dropped on the main window. */
    private fun drop(file: File) {
        // The frame is read on the UI thread, and its dropTarget is used below as the receiver of
        // the drop.
        val frame = onUi { appCtrl.mainFrameCtrl.mainFrame.jFrame }
        onUi {
            // The Transferable offers only the Java file-list flavour and yields a list holding
            // just the one file, as a desktop drag of one file would.
            val files = object : Transferable {
                override fun getTransferDataFlavors() = arrayOf(DataFlavor.javaFileListFlavor)
                override fun isDataFlavorSupported(flavor: DataFlavor) = flavor == DataFlavor.javaFileListFlavor
                override fun getTransferData(flavor: DataFlavor): Any = listOf(file)
            }
            // Subclassing the event lets it report this Transferable and this flavour check, with
            // no real drag session behind it. acceptDrop does nothing, so no native drag context
            // is needed; the drop point and copy actions are fixed values.
            val event = object : DropTargetDropEvent(frame.dropTarget.dropTargetContext, Point(200, 300),
                    DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
                override fun isDataFlavorSupported(df: DataFlavor) = files.isDataFlavorSupported(df)
                override fun getTransferable() = files
                override fun acceptDrop(dropAction: Int) {}
            }
            // Calling drop on the frame's DropTarget hands the event to whatever listener the
            // editor registered on it.
            frame.dropTarget.drop(event)
        }
        onUi { }
    }

    @Test
    fun aModelFileOpensFromTheOpenCommandADropAndTheCommandLine() {
        // appCtrl is evaluated on its own so the fixture's controller is set up before any file is
        // opened.
        appCtrl
        val chosen = modelFile("chosen", 640)
        open(chosen)
        assertEquals(chosen, current().file)
        assertEquals(640, current().modelSource.canvas.pixelWidth)

        // a file dragged from the desktop onto the window
        val dropped = modelFile("dropped", 480)
        drop(dropped)
        assertEquals(dropped, current().file)
        assertEquals(480, current().modelSource.canvas.pixelWidth)

        // files named on the command line, each opened
        val named = listOf(modelFile("first", 320), modelFile("second", 360))
        // Passes the files as String paths, in the form the app gets them from its command line.
        onUi { CECubismEditorApp.openFiles(appCtrl, named.map { it.path }.toTypedArray()) }
        // The filter leaves out the documents opened earlier in this test, such as chosen and
        // dropped. The comparison is with a list, so the two files must also appear in allDocs in
        // the order they were named.
        assertEquals(named, onUi { appCtrl.allDocs.filterIsInstance<CModelingDocument>().mapNotNull { it.file }.filter { it in named } })
    }

    @Test
    fun anAnimationFileOpensItsFirstSceneInOneViewFromTheOpenCommandTheRecentListAndADrop() {
        appCtrl
        val file = File(dir, "dance.can3")
        // Builds an animation with a single scene named "intro", added at index -1, and saves it
        // with the second argument false.
        CAnimation("dance").run { addScene(CSceneSource(this, "intro"), -1); saveAnimation(file, false) }
        // Besides counting, this asserts that the current document is a scene document loaded from
        // this file. Only view areas whose test view context holds that very document instance
        // (===) are counted.
        fun views(): Int = onUi {
            val doc = appCtrl.currentDoc as CSceneDocument
            assertEquals(file, doc.animationContent.file)
            appCtrl.mainFrameCtrl.viewManager.windowManager().getViewAreas().count { it.viewContext__testImpl?.doc === doc }
        }
        open(file)
        assertEquals(1, views())

        // Read after the first open, so the recent-files menu already lists the file.
        val recent = onUi { appCtrl.mainFrameCtrl.viewCtrl.menuFileRecentFiles().jMenu.menuComponents.filterIsInstance<JMenuItem>() }
        val before = onUi { appCtrl.currentDoc }
        onUi { recent.first { it.text == file.name }.doClick() }
        // A different document instance shows that picking the recent item loaded the file again
        // rather than keeping the earlier document. The view count that follows shows that the
        // earlier view did not stay open alongside the new one.
        assertNotSame(before, onUi { appCtrl.currentDoc })
        assertEquals(1, views())

        drop(file)
        assertNotSame(before, onUi { appCtrl.currentDoc })
        assertEquals(1, views())
    }
}
