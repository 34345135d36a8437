package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.find
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.setting2.ModelSetting
import com.telvifen.util.UUConfig
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import java.nio.file.Files
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JOptionPane
import javax.swing.SwingUtilities

/**
 * The viewer for exported models (job 123), opened from the editor. The native model runtime is
 * not present here: a model is refused with a message, and the viewer stays usable.
 */
class OWViewerTest {

    private val folder = Files.createTempDirectory(File("target").absoluteFile.toPath(), "owmodel").toFile()

    @Test
    fun aModelTheRuntimeCannotLoadIsReportedAndNoViewerWindowStays() {
        EditorFixture.newModel()
        EditorFixture.click("CMD_SHOW_ORIGINAL_WORKFLOW_VIEWER")
        val frame = OWViewerDropFrame.getInstance()
        assertTrue(onUi { frame.mainFrame.isVisible })

        File(folder, "hiyori.moc3").writeBytes("MOC3".toByteArray() + byteArrayOf(3, 0, 0, 0))
        val model3Json = File(folder, "hiyori.model3.json").apply {
            writeText("""{"Version":3,"FileReferences":{"Moc":"hiyori.moc3","Textures":[]}}""")
        }
        val message = openAndDismiss(frame, model3Json)

        assertEquals(JOptionPane.ERROR_MESSAGE, message)
        assertTrue(EditorFixture.errors.any { it.startsWith("model not loaded") }, "${EditorFixture.errors.take(3)}")
        assertTrue(onUi { frame.uiModelMgr.isEmpty() && frame.mainFrame.isVisible })
        // the file is remembered for File > Open Last File
        assertEquals(model3Json.absolutePath, UUConfig.get<String?>(OWViewerDropFrame.OPEN_LAST_FILE_KEY, null))
        onUi { frame.mainFrame.setVisible(false) }
    }

    @Test
    fun aMocWithoutItsModel3JsonAndAFileOfAnotherKindAreTurnedAwayWithAMessage() {
        val frame = OWViewerDropFrame.getInstance()
        val moc = File(folder, "lonely.moc3").apply { writeBytes("MOC3".toByteArray()) }
        val text = File(folder, "notes.txt").apply { writeText("not a model") }

        assertEquals(JOptionPane.INFORMATION_MESSAGE, openAndDismiss(frame, moc))
        assertEquals(JOptionPane.INFORMATION_MESSAGE, openAndDismiss(frame, text))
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
        File(motions, "tap/tap_body.motion3.json").writeText("{}")

        // Edit > Merge model3.json, with the two folders typed in
        val item = onUi { frame.mainFrame.jWindow.let { it as javax.swing.JFrame }.jMenuBar.getMenu(1).getItem(0) }
        val dialog = EditorFixture.clickForDialog(item)
        onUi {
            val fields = find<javax.swing.JTextField>(dialog)
            fields[0].text = models.path
            fields[1].text = motions.path
            EditorFixture.press(dialog)
        }
        onUi { }

        val refs = ModelSetting.load(models, "hiyori.model3.json").setting.fileReferences
        assertEquals(listOf("../motions/idle.motion3.json"), refs.motions!![""]!!.map { it!!.file })
        assertEquals(listOf("../motions/tap/tap_body.motion3.json"), refs.motions!!["tap"]!!.map { it!!.file })
    }

    /** Opens [file] in [frame] as a drop does, and closes the message it answers with; returns the message's type. */
    private fun openAndDismiss(frame: OWViewerDropFrame, file: File): Int {
        val before = EditorFixture.openDialogs()
        SwingUtilities.invokeLater { frame.openFile(file) }
        val dialog: JDialog = EditorFixture.awaitDialog { it !in before && it.contentPane.components.any { c -> c is JOptionPane } }
        return onUi {
            val pane = dialog.contentPane.components.filterIsInstance<JOptionPane>().single()
            find<JButton>(dialog).first().doClick()
            pane.messageType
        }.also { onUi { } }
    }
}
