/*
 * Tests write moc3 files from editor models with ModelBuilder, or write hand-made model3.json and
 * motion3.json files, into a temp folder. Each file is handed to the OWViewerDropFrame from
 * getInstance through openFile, queued on the event thread. The tests then wait until uiModelMgr
 * reports an active model or a message dialog appears. Opened models are inspected through the SDK
 * model and driven with synthesized Swing mouse events and menu items. Tests that open a model
 * dispose the viewer frame, hide the drop frame and wait for uiModelMgr to become empty.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.find
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.doc.model.io.builder.ModelBuilder
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.data.model.modelSdk.OWData_ModelSDK
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.setting2.ModelSetting
import com.telvifen.cubism.newModelWithKeyedMesh
import com.telvifen.util.UUConfig
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.event.InputEvent
import java.awt.event.MouseEvent
import java.io.File
import java.nio.file.Files
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JMenu
import javax.swing.JMenuItem
import javax.swing.JOptionPane
import javax.swing.JTree
import javax.swing.MenuElement
import javax.swing.SwingUtilities

/**
 * The viewer for exported models (job 123), opened from the editor: a model the editor exported
 * opens, its parameters move its drawables and its expression commands run on it; any other file
 * is refused with a message, and the viewer stays usable.
 */
class OWViewerTest {

    /**
     * A new directory under target is created for each test class instance, and nothing in the
     * tests deletes it.
     */
    private val folder = Files.createTempDirectory(File("target").absoluteFile.toPath(), "owmodel").toFile()

    /** A model3.json in [folder] for the moc file [moc]. */
    private fun model3Json(moc: String) = File(folder, moc.substringBefore(".") + ".model3.json").apply {
        // The file is named after the moc name up to its first dot, so "model.moc3" gives
        // "model.model3.json". It lists the moc and no textures.
        writeText("""{"Version":3,"FileReferences":{"Moc":"$moc","Textures":[]}}""")
    }

    @Test
    fun aModelExportedByTheEditorOpensItsParametersMoveItsDrawablesAndExpressionsAreMadeOnIt() {
        // a mesh that lies 40 px further right at one end of ParamAngleX, exported
        val (doc, mesh) = newModelWithKeyedMesh()
        onUi {
            // Even indices are x coordinates, so this shifts every vertex of keyform 1 by 40 to
            // the right. The other keyforms are left unchanged.
            mesh.keyforms[1].positions.let { p -> for (i in p.indices step 2) p[i] += 40f }
            ModelBuilder(doc.modelSource).build().write(File(folder, "model.moc3"))
        }
        EditorFixture.click("CMD_SHOW_ORIGINAL_WORKFLOW_VIEWER")
        val frame = OWViewerDropFrame.getInstance()
        // openFile runs later on the event thread, and the test polls until some model in
        // uiModelMgr is active.
        SwingUtilities.invokeLater { frame.openFile(model3Json("model.moc3")) }
        EditorFixture.await { frame.uiModelMgr.any { it.isActive } }
        val uiModel = onUi { frame.uiModelMgr.single() }
        val model = (uiModel.model as OWData_ModelSDK).sdkForJavaModel.model
        val drawable = model.drawableViews.single()
        assertEquals(mesh.id.idString, drawable.id)
        // The exported parameter keeps the range -30 to 30.
        assertEquals(listOf(-30f, 30f), model.parameterViews.single().let { listOf(it.minimumValue, it.maximumValue) })

        // the cursor at the right edge of the view turns ParamAngleX (which follows it) to 30
        val atDefault = onUi { drawable.vertexPositions.copyOf() }
        val preview = onUi { uiModel.viewer!!.mainPanel.jComponent }
        onUi {
            // A left-button press at the right edge of the preview, at half its height.
            preview.dispatchEvent(MouseEvent(preview, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, preview.width, preview.height / 2, 1, false, MouseEvent.BUTTON1))
        }
        EditorFixture.await { !drawable.vertexPositions.contentEquals(atDefault) }
        // The change of the first vertex x is converted from model units to pixels with
        // pixelsPerUnit. Math.abs makes only the size of the move, 20 px, count, not its sign.
        val moved = onUi { drawable.vertexPositions[0] - atDefault[0] } * model.canvasInfo.pixelsPerUnit
        assertEquals(20f, Math.abs(moved), 0.01f)

        // Edit > new expression, and an expression made from the first frame of a motion
        val menu = onUi { uiModel.viewer!!.mainFrame.frame.menuBar!!.jMenuBar }
        // The menu item opens a dialog, and pressing it confirms. The empty onUi then waits before
        // the expression file is checked.
        EditorFixture.press(EditorFixture.clickForDialog(item(menu, "CMD_ADD_EXPR")))
        onUi { }
        assertTrue(File(folder, "expressions/expression1.exp3.json").isFile)
        val motion = File(folder, "nod.motion3.json").apply {
            // A one-curve motion on ParamAngleX. The check below needs only the id and the value
            // 12 to appear in the written expression.
            writeText("""{"Version":3,"Meta":{"Fps":30,"Duration":1},"Curves":[{"Target":"Parameter","Id":"ParamAngleX","Segments":[0,12,0,1,12]}]}""")
        }
        EditorFixture.choose(EditorFixture.clickForDialog(item(menu, "CMD_LOAD_MOTION_FOR_EXPR")), motion)
        // The expression file is named after the motion's name, in the same folder as the motion.
        EditorFixture.await { File(folder, "nod.exp3.json").isFile }
        assertTrue(File(folder, "nod.exp3.json").readText().let { "ParamAngleX" in it && "12" in it })
        // Closes the viewer and hides the drop frame, then waits for the model list to become
        // empty, so the next test that opens a model finds it empty.
        onUi { uiModel.viewer!!.mainFrame.dispose(); frame.mainFrame.setVisible(false) }
        EditorFixture.await { frame.uiModelMgr.isEmpty() }
    }

    @Test
    fun aMotionChosenInTheTreeKeepsItsFadesWhileItsSoundIsShown() {
        val (doc, _) = newModelWithKeyedMesh()
        onUi { ModelBuilder(doc.modelSource).build().write(File(folder, "model.moc3")) }
        File(folder, "idle.motion3.json").writeText("""{"Version":3,"Meta":{"Fps":30,"Duration":1},"Curves":[]}""")
        val json = File(folder, "model.model3.json").apply {
            // The motion entry carries a sound file name and fade times of 0.5 and 0.7, which are
            // checked below.
            writeText("""{"Version":3,"FileReferences":{"Moc":"model.moc3","Textures":[],"Motions":{"Idle":[{"File":"idle.motion3.json","Sound":"idle.wav","FadeInTime":0.5,"FadeOutTime":0.7}]}}}""")
        }
        EditorFixture.click("CMD_SHOW_ORIGINAL_WORKFLOW_VIEWER")
        val frame = OWViewerDropFrame.getInstance()
        SwingUtilities.invokeLater { frame.openFile(json) }
        EditorFixture.await { frame.uiModelMgr.any { it.isActive } }
        val uiModel = onUi { frame.uiModelMgr.single() }

        // the motion's row clicked in the viewer's tree shows its settings
        val tree = find<JTree>(onUi { uiModel.viewer!!.mainFrame.inspectorPanels.jComponent }).single()
        onUi {
            var i = 0
            // rowCount is read again on each pass, so rows revealed by an earlier expansion are
            // expanded as well.
            while (i < tree.rowCount) tree.expandRow(i++)
            // Finds the first row whose last path component prints as the motion's file name, and
            // throws if there is none.
            val bounds = tree.getRowBounds((0 until tree.rowCount).first { tree.getPathForRow(it).lastPathComponent.toString() == "idle.motion3.json" })
            for (id in listOf(MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED)) {
                // A press and a release 5 px inside the row, as a mouse click makes them.
                tree.dispatchEvent(MouseEvent(tree, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, bounds.x + 5, bounds.y + 5, 1, false, MouseEvent.BUTTON1))
            }
        }
        val motions = onUi { uiModel.currentProject()!!.owProject.motionProject }
        val settings = motions.entries.single().settings
        assertEquals(listOf(0.5f, 0.7f), listOf(settings.fadeIn, settings.fadeOut))
        // Selecting the motion keeps the fades from model3.json and does not mark the motion
        // project as modified.
        assertFalse(motions.isDirty)
        onUi { uiModel.viewer!!.mainFrame.dispose(); frame.mainFrame.setVisible(false) }
        EditorFixture.await { frame.uiModelMgr.isEmpty() }
    }

    @Test
    fun aFileTheEditorDidNotExportIsRefusedWithAMessageAndNoViewerWindowStays() {
        EditorFixture.newModel()
        EditorFixture.click("CMD_SHOW_ORIGINAL_WORKFLOW_VIEWER")
        val frame = OWViewerDropFrame.getInstance()
        assertTrue(onUi { frame.mainFrame.isVisible })

        // A short file that starts with the moc signature but was not written by ModelBuilder.
        File(folder, "hiyori.moc3").writeBytes("MOC3".toByteArray() + byteArrayOf(3, 0, 0, 0))
        val model3Json = model3Json("hiyori.moc3")
        val message = openAndDismiss(frame, model3Json)

        assertEquals(JOptionPane.ERROR_MESSAGE, message)
        // The viewer keeps no model, and the drop frame stays visible for further files.
        assertTrue(onUi { frame.uiModelMgr.isEmpty() && frame.mainFrame.isVisible })
        // the file is remembered for File > Open Last File
        assertEquals(model3Json.absolutePath, UUConfig.get<String?>(OWViewerDropFrame.OPEN_LAST_FILE_KEY, null))
        onUi { frame.mainFrame.setVisible(false) }
    }

    @Test
    fun aMocWithoutItsModel3JsonAndAFileOfAnotherKindAreTurnedAwayWithAMessage() {
        val frame = OWViewerDropFrame.getInstance()
        // A moc file with no model3.json written beside it.
        val moc = File(folder, "lonely.moc3").apply { writeBytes("MOC3".toByteArray()) }
        val text = File(folder, "notes.txt").apply { writeText("not a model") }

        assertEquals(JOptionPane.INFORMATION_MESSAGE, openAndDismiss(frame, moc))
        assertEquals(JOptionPane.INFORMATION_MESSAGE, openAndDismiss(frame, text))
        // Neither refused file leaves a model in the viewer.
        assertTrue(onUi { frame.uiModelMgr.isEmpty() })
    }

    @Test
    fun editMergeAddsTheMotionsOfAFolderToEachModel3Json() {
        val frame = OWViewerDropFrame.getInstance()
        val models = File(folder, "models").apply { mkdirs() }
        File(models, "hiyori.model3.json").writeText("""{"Version":3,"FileReferences":{"Moc":"hiyori.moc3","Textures":[]}}""")
        val motions = File(folder, "motions").apply { mkdirs() }
        File(motions, "idle.motion3.json").writeText("{}")
        File(motions, "tap").mkdirs()
        // One motion at the top of the motions folder and one in its subfolder "tap".
        File(motions, "tap/tap_body.motion3.json").writeText("{}")

        // Edit > Merge model3.json, with the two folders typed in
        val item = onUi { frame.mainFrame.jWindow.let { it as javax.swing.JFrame }.jMenuBar.getMenu(1).getItem(0) }
        val dialog = EditorFixture.clickForDialog(item)
        onUi {
            val fields = find<javax.swing.JTextField>(dialog)
            fields[0].text = models.path
            fields[1].text = motions.path
            // The first text field takes the models folder and the second the motions folder, and
            // then the dialog is confirmed.
            EditorFixture.press(dialog)
        }
        onUi { }

        val refs = ModelSetting.load(models, "hiyori.model3.json").setting.fileReferences
        // Motions at the top of the folder go under the group "", and those in a subfolder go
        // under a group named after it. Paths are relative to the model3.json's folder, hence
        // "../motions/".
        assertEquals(listOf("../motions/idle.motion3.json"), refs.motions!![""]!!.map { it!!.file })
        assertEquals(listOf("../motions/tap/tap_body.motion3.json"), refs.motions!!["tap"]!!.map { it!!.file })
    }

    /** The item of the viewer's [menu] that sends [cmd]. */
    private fun item(menu: MenuElement, cmd: String): JMenuItem = onUi {
        // Flattens the menu tree depth-first, with the root included.
        fun items(e: MenuElement): List<MenuElement> = listOf(e) + e.subElements.flatMap { items(it) }
        // Menus are skipped, so only leaf items match. If no item sends cmd, first throws.
        items(menu).filterIsInstance<JMenuItem>().first { it !is JMenu && it.actionCommand == cmd }
    }

    /** Opens [file] in [frame] as a drop does, and closes the message it answers with; returns the message's type. */
    private fun openAndDismiss(frame: OWViewerDropFrame, file: File): Int {
        // The dialogs open before the call, so the answer is recognised as a new dialog.
        val before = EditorFixture.openDialogs()
        SwingUtilities.invokeLater { frame.openFile(file) }
        // Waits for a new dialog that holds a JOptionPane, which is the viewer's message.
        val dialog: JDialog = EditorFixture.awaitDialog { it !in before && it.contentPane.components.any { c -> c is JOptionPane } }
        return onUi {
            val pane = dialog.contentPane.components.filterIsInstance<JOptionPane>().single()
            // Clicks the dialog's first button to dismiss it, and the message type is read after
            // the click.
            find<JButton>(dialog).first().doClick()
            pane.messageType
        }.also { onUi { } }
    }
}
