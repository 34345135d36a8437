package com.telvifen.cubism.appCtrlImpl.ui.multiKeyEditor

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.find
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.EditorFixture.pushButtons
import com.telvifen.cubism.newModelWithKeyedMesh
import com.telvifen.ui.control.JSlidableFieldFloat
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.awt.event.KeyEvent
import javax.swing.JCheckBox

/** The multi-key editor on the selected keyed mesh: the opacity checked and set is written to every selected keyform, undone as one. */
class MultiKeyEditorTest {

    @Test
    fun theOpacityIsWrittenToAllKeyformsOfTheSelectedKeys() {
        // A mesh keyed on the parameter, with two keyforms whose opacity starts at 1, as the undo
        // check shows.
        val (doc, mesh, angle) = newModelWithKeyedMesh()

        val dialog = EditorFixture.clickItemForDialog("CMD_MULTI_KEY_EDITOR")
        onUi {
            // the parameter's keys (all selected), then opacity, draw order, multiply and screen colour
            val opacity = find<JCheckBox>(dialog)[1]
            // The value 0.25 is set before the opacity box is ticked.
            find<JSlidableFieldFloat>(dialog).first().setNumber(0.25, true)
            opacity.doClick()
            // the dialog checks what it can apply on the input events it sees
            opacity.dispatchEvent(KeyEvent(opacity, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_SPACE, ' '))
        }
        // The first button applies to every selected keyform.
        onUi { pushButtons(dialog).first().doClick() }
        assertEquals(listOf(0.25f, 0.25f), mesh.keyforms.map { it.opacity })

        // One undo puts both keyforms back, so the edit is a single step.
        EditorFixture.command("CMD_UNDO")
        assertEquals(listOf(1f, 1f), mesh.keyforms.map { it.opacity })
    }
}
