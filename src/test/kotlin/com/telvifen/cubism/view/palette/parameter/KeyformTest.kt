package com.telvifen.cubism.view.palette.parameter

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.addAngleParameters
import com.telvifen.cubism.newModelWithMesh
import com.telvifen.cubism.selectInParameterPalette
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/**
 * Keys of the selected mesh on the parameter selected in the palette: bound at both ends, a key
 * added at the current value and taken away again, each step undone in turn.
 */
class KeyformTest {

    @Test
    fun keysAreBoundAddedAndRemovedAndUndoneInTurn() {
        val (doc, mesh) = newModelWithMesh()
        val (angle) = addAngleParameters(doc, "ParamAngleX")
        selectInParameterPalette(angle)
        fun keys() = mesh.keyformGridSource.findKeyformBinding(angle.guid)?.keys?.toList() to mesh.keyforms.size

        EditorFixture.command("CMD_BIND_KEYFORM")
        assertEquals(listOf(-30f, 30f) to 2, keys())
        onUi { doc.modelSource.currentInstance!!.parameterSet[angle.guid]!!.value = 10f }
        EditorFixture.command("CMD_KEYFORM_ADD")
        assertEquals(listOf(-30f, 10f, 30f) to 3, keys())
        EditorFixture.command("CMD_KEYFORM_REMOVE")
        assertEquals(listOf(-30f, 30f) to 2, keys())

        EditorFixture.command("CMD_UNDO")
        assertEquals(listOf(-30f, 10f, 30f) to 3, keys())
        EditorFixture.command("CMD_UNDO")
        EditorFixture.command("CMD_UNDO")
        assertEquals(null to 1, keys())
    }
}
