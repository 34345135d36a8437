package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.MeshDocs
import com.telvifen.cubism.CommandIds
import com.telvifen.cubism.doc.model.drawable.artMesh.DrawEntity_EditableMesh
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import javax.swing.JSpinner

/** The mesh editor's context menu > settings: the values the mesh editor draws the edited mesh with, in the inspector dialog. */
class MeshEditorSettingsTest {

    @Test
    fun thePointSizeIsEditedAndCancelPutsItBack() {
        val (doc) = MeshDocs.withMesh()
        MeshDocs.editMesh(doc)
        val setting = DrawEntity_EditableMesh.getEditSetting()
        // The edit setting is global, so its value is kept and restored in finally for later
        // tests.
        val before = setting.pointSize
        try {
            var dialog = settingsFromCanvasMenu()
            // commitEdit moves the typed text into the spinner's value; without it OK would read
            // the old value.
            onUi { pointSizeField(dialog).apply { text = "9"; commitEdit() } }
            EditorFixture.press(dialog.rootPane, "OK")
            EditorFixture.awaitClosed(dialog)
            assertEquals(9f, setting.pointSize)

            dialog = settingsFromCanvasMenu()
            onUi { pointSizeField(dialog).apply { text = "4"; commitEdit() } }
            EditorFixture.press(dialog.rootPane, "Cancel")
            EditorFixture.awaitClosed(dialog)
            // Cancel drops the 4, and the 9 from the earlier OK remains.
            assertEquals(9f, setting.pointSize)
        } finally {
            setting.pointSize = before
            // Leaves mesh editing, so later tests don't start inside it.
            EditorFixture.command("CMD_ESCAPE")
        }
    }

    /** Right-clicks the mesh being edited and chooses the settings, the last item of its menu (an item without a command). */
    private fun settingsFromCanvasMenu(): javax.swing.JDialog {
        // The open dialogs are noted first, so the new one is found rather than one already open.
        val before = EditorFixture.openDialogs()
        EditorFixture.chooseInCanvasMenu(CommandIds.meshEditorSettings()) { it.last() }
        return EditorFixture.awaitDialog { it !in before }
    }

    /** The field of the point size, the last number of the dialog. */
    private fun pointSizeField(dialog: javax.swing.JDialog) =
        (EditorFixture.find<JSpinner>(dialog.rootPane).last().editor as JSpinner.DefaultEditor).textField
}
