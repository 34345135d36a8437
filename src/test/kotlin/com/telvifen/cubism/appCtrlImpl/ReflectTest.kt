package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.EditorFixture.click
import com.telvifen.cubism.EditorFixture.command
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.newModelWithMesh
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** Modeling > Reflect Horizontally / Vertically: the selection mirrored about the centre of its points. */
class ReflectTest {

    @Test
    fun theSelectedMeshIsMirroredAboutItsCentreAndUndoTakesItBack() {
        val (doc, mesh) = newModelWithMesh()
        val form = mesh.keyforms.single()
        // one corner moved in, so that a mirror can be told from the mesh as it was
        onUi {
            form.positions[0] = 300f
            doc.modelSource.updateModelInstances()
        }
        val before = form.positions.toList()

        click("CMD_REFLECT_HORIZONTAL")
        // Mirrored about the centre of the bounds: x runs 250..750, so the centre is 500, 300
        // becomes 700 and 750 becomes 250. The mean of x, 512.5, would give other values.
        assertEquals(listOf(700f, 500f, 250f, 500f, 250f, 1500f, 750f, 1500f), form.positions.toList())
        command("CMD_UNDO")
        assertEquals(before, form.positions.toList())

        click("CMD_REFLECT_VERTICAL")
        // y runs 500..1500 and is mirrored about 1000; x stays as it was.
        assertEquals(listOf(300f, 1500f, 750f, 1500f, 750f, 500f, 250f, 500f), form.positions.toList())
        command("CMD_UNDO")
        assertEquals(before, form.positions.toList())
    }
}
