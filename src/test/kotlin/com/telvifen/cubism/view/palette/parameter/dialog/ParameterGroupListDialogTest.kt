/*
 * Creates a group holding one parameter, then renames the group and changes its ID in the group
 * table. An ID already used by a parameter keeps OK disabled, a free ID enables it, and one undo
 * restores both name and ID.
 */
package com.telvifen.cubism.view.palette.parameter.dialog

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.find
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.EditorFixture.pushButtons
import com.telvifen.cubism.addAngleParameters
import com.telvifen.cubism.view.palette.parameter.editor.ParameterEditor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.event.KeyEvent
import javax.swing.JTable

/** The table of parameter groups: a group renamed and given a new ID, OK refused while the ID is taken, undo. */
class ParameterGroupListDialogTest {

    @Test
    fun aGroupIsRenamedUnderAFreeIdAndUndoTakesItBack() {
        val doc = EditorFixture.newModel()
        val (angle) = addAngleParameters(doc, "ParamAngleX")
        // The group goes in at position 0 and holds angle; the three callbacks are empty.
        onUi { ParameterEditor(EditorFixture.appCtrl.completePack).createParameterGroup(0, listOf(angle), {}, {}, {}) }
        // single fails unless exactly one group besides the root exists.
        val group = doc.modelSource.parameterGroupSet.groups.single { it != doc.modelSource.rootParameterGroup }
        val before = group.name to group.id.idString

        val dialog = EditorFixture.clickItemForDialog("CMD_PARAMETER_GROUPS")
        val table = onUi { find<JTable>(dialog).single() }
        val ok = onUi { pushButtons(dialog).first() }
        fun edit(name: String, id: String) = onUi {
            // Column 1 holds the name and column 2 the ID, both in row 0.
            table.setValueAt(name, 0, 1)
            table.setValueAt(id, 0, 2)
            // The key release stands in for typing, so that the dialog re-checks its entries and
            // updates ok.isEnabled.
            table.dispatchEvent(KeyEvent(table, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_A, 'a'))
        }
        // the ID of a parameter is taken
        edit("Face", "ParamAngleX")
        // A parameter's ID also blocks a group, so the check covers groups and parameters
        // together.
        assertFalse(ok.isEnabled)
        edit("Face", "GroupFace")
        assertTrue(ok.isEnabled)
        onUi { ok.doClick() }
        assertEquals("Face" to "GroupFace", group.name to group.id.idString)

        EditorFixture.command("CMD_UNDO")
        // One undo takes back both the name and the ID.
        assertEquals(before, group.name to group.id.idString)
    }
}
