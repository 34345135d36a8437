package com.telvifen.cubism.doc.model.interpolator.extendedInterpolation

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.find
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.EditorFixture.pushButtons
import com.telvifen.cubism.newModelWithKeyedMesh
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import javax.swing.JComboBox

/**
 * The extended interpolation dialog on the selected keyed mesh: a curve chosen for the parameter
 * puts keyforms between its keys, undone as one.
 */
class ExtendedInterpolationTest {

    @Test
    fun aCurveAddsKeyformsBetweenTheKeys() {
        val (doc, mesh, angle) = newModelWithKeyedMesh()
        onUi { doc.modelSource.currentInstance!!.parameterSet[angle.guid]!!.value = 0f }
        EditorFixture.command("CMD_KEYFORM_ADD")

        val dialog = EditorFixture.clickItemForDialog("CMD_EXTENSION_INTERPOLATION")
        onUi {
            // the parameter, then the interpolation
            val (parameter, type) = find<JComboBox<*>>(dialog)
            parameter.selectedIndex = 0
            type.selectedItem = ExtendedInterpolationType.SNS_CURVE
            pushButtons(dialog).first().doClick()
        }
        val extension = mesh.findExtension<CExtendedInterpolationExtension>()!!
        val keys = extension.extendedKeyformGridSource!!.findKeyformBinding(angle.guid)!!.keys
        assertTrue(keys.size > 3, "$keys")
        assertEquals(listOf(-30f, 0f, 30f), keys.filter { it in listOf(-30f, 0f, 30f) })

        EditorFixture.command("CMD_UNDO")
        assertNull(mesh.findExtension<CExtendedInterpolationExtension>())
        onUi { dialog.dispose() }
    }
}
