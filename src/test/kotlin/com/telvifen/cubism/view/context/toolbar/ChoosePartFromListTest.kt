/*
 * Checks that the choose-part-from-list command replaces the current selection with the part
 * picked in its dialog. The combo box is set on the UI thread, OK is pressed, and the test waits
 * for the dialog to close before reading the selector.
 */
package com.telvifen.cubism.view.context.toolbar

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.find
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.newModelWithMesh
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import javax.swing.JComboBox

/** Job 38: choose part from list selects the part picked in its list in place of the selection. */
class ChoosePartFromListTest {

    @Test
    fun thePickedPartBecomesTheSelection() {
        val (doc, mesh) = newModelWithMesh()
        // A new model with a mesh starts with that mesh selected.
        assertEquals(listOf(mesh), onUi { doc.selector.getSelectedObjects().toList() })
        val root = doc.modelSource.rootPart

        val dialog = EditorFixture.clickItemForDialog("CMD_CHOOSE_PART_FROM_LIST")
        // The combo's items are matched by the root part's name-or-id string.
        onUi { find<JComboBox<*>>(dialog).single().selectedItem = root.nameOrIdString }
        EditorFixture.pressOk(dialog)
        EditorFixture.awaitClosed(dialog)

        // The mesh is gone from the list, so the pick replaces the selection rather than adding to
        // it.
        assertEquals(listOf(root), onUi { doc.selector.getSelectedObjects().toList() })
    }
}
