package com.telvifen.cubism.view.palette.parameter

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.components
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.EditorFixture.pushButtons
import com.telvifen.cubism.addAngleParameters
import com.telvifen.cubism.newModelWithMesh
import com.telvifen.cubism.selectInParameterPalette
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import javax.swing.JLabel
import javax.swing.text.JTextComponent

/** The parameter tools: every parameter back to its default, and the list of the keys each parameter has in the model. */
class ParameterUtilitiesTest {

    @Test
    fun resetPutsTheDefaultsBackAndTheKeyListNamesTheKeys() {
        val (doc, _) = newModelWithMesh()
        val (angleX, angleY) = addAngleParameters(doc, "ParamAngleX", "ParamAngleY")
        selectInParameterPalette(angleX)
        EditorFixture.command("CMD_BIND_KEYFORM")
        val parameters = doc.modelSource.currentInstance!!.parameterSet
        onUi { parameters[angleX.guid]!!.value = 12f; parameters[angleY.guid]!!.value = -5f }

        EditorFixture.command("CMD_RESET_PARAMETERS")
        assertEquals(listOf(0f, 0f), listOf(parameters[angleX.guid]!!.value, parameters[angleY.guid]!!.value))

        EditorFixture.commandLater("CMD_PARAMETER_UTILS")
        val list = EditorFixture.awaitDialog()
        val text = onUi { components(list).mapNotNull { (it as? JLabel)?.text ?: (it as? JTextComponent)?.text }.joinToString("\n") }
        assertTrue(text.contains("ParamAngleX (ParamAngleX) : -30.0, 30.0"), text)
        assertTrue(text.contains("ParamAngleY (ParamAngleY) : -"), text)
        onUi { pushButtons(list).first().doClick() }
    }
}
