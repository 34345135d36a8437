package com.telvifen.cubism.doc.modeling.ui.artPath

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.MeshDocs
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import javax.swing.AbstractButton

/** The art path brush settings: a brush added there, or exported and imported, is stored in the model, and undone. */
class ArtPathBrushSettingTest {

    @TempDir
    lateinit var dir: File

    @Test
    fun aNewBrushJoinsTheModelsBrushesAndUndoTakesItOut() {
        val (doc, _) = MeshDocs.withMesh()
        val brushes = doc.modelSource.artPathBrushesSetting.brushes
        val before = brushes.size

        EditorFixture.click("CMD_ART_PATH_BRUSH_SETTINGS")
        // The dialog is known by its Import button.
        val dialog = EditorFixture.awaitDialog { it.isVisible && EditorFixture.find<AbstractButton>(it.contentPane).any { b -> b.text == "Import" } }
        // the first button under the brush list makes a new brush
        onUi {
            val buttons = EditorFixture.find<AbstractButton>(dialog.contentPane)
            // Found by place: the new brush button sits four buttons before Import. A change to
            // the button order breaks this.
            buttons[buttons.indexOfFirst { it.text == "Import" } - 4].doClick()
        }
        assertEquals(before + 1, brushes.size)

        // exported and imported again, the brush comes back with its name
        onUi { brushes.last().name = "Ink" }
        val file = File(dir, "ink.cabr")
        EditorFixture.choose(EditorFixture.clickForDialog(EditorFixture.button(dialog, "Export")), file)
        EditorFixture.choose(EditorFixture.clickForDialog(EditorFixture.button(dialog, "Import")), file)
        // The import lands later, so the count is awaited: before + 2 counts the new brush and its
        // imported copy.
        EditorFixture.await { brushes.size == before + 2 }
        assertEquals("Ink", brushes.last().name)

        // The dialog is closed first. Two undos take back the import and the added brush.
        onUi { dialog.dispose() }
        EditorFixture.command("CMD_UNDO")
        EditorFixture.command("CMD_UNDO")
        assertEquals(before, brushes.size)
    }
}
