package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.newModelWithKeyedMesh
import com.telvifen.cubism.view.check.ViewStateGate
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

/**
 * Making keys and constraints the same across the selection is a licensed feature: without a
 * licence the command leaves the selected objects as they are.
 */
class SameParameterConstraintsTest {

    @Test
    fun withoutALicenceTheSelectionIsLeftAsItIs() {
        val (doc, keyed, angle) = newModelWithKeyedMesh()
        EditorFixture.command("CMD_ADD_BLANK_ART_MESH")
        // The blank mesh just added is the only mesh that is not the keyed one, so identity
        // comparison picks it out.
        val other = onUi { doc.modelSource.allArtMeshes.single { it !== keyed } }
        onUi { (doc.currentEditMode as CModelingEditMode_Main).selector.select(listOf(keyed, other)) }

        // Confirms the licence gate is shut before clicking; otherwise the unchanged selection
        // below would prove nothing.
        assertEquals(ViewStateGate.State.RESTRICTED, ViewStateGate.state())
        EditorFixture.click("CMD_APPLY_SAME_PARAMETER_CONSTRAINTS")
        // No binding for the angle parameter on the other mesh means the keys were not copied
        // across.
        assertNull(other.keyformGridSource.findKeyformBinding(angle.guid))
    }
}
