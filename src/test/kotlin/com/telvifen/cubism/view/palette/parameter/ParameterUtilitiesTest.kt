/*
 * Tests of the parameter commands outside the palette rows: resetting to defaults, the dialog that
 * lists keys, rebuilding the palette's rows, and snapping to the nearest key at the real pointer
 * position. Commands are fired through EditorFixture. Values are read from the current instance's
 * parameterSet, and rows through the palette's allRows.
 */
package com.telvifen.cubism.view.palette.parameter

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.components
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.EditorFixture.pushButtons
import com.telvifen.cubism.addAngleParameters
import com.telvifen.cubism.newModelWithKeyedMesh
import com.telvifen.cubism.newModelWithMesh
import com.telvifen.cubism.selectInParameterPalette
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Robot
import javax.swing.JLabel
import javax.swing.text.JTextComponent

/** The parameter tools: every parameter back to its default, and the list of the keys each parameter has in the model. */
class ParameterUtilitiesTest {

    @Test
    fun resetPutsTheDefaultsBackAndTheKeyListNamesTheKeys() {
        val (doc, _) = newModelWithMesh()
        val (angleX, angleY) = addAngleParameters(doc, "ParamAngleX", "ParamAngleY")
        selectInParameterPalette(angleX)
        // Only angleX is selected, so only angleX gets the bound keys -30 and 30 that the list
        // prints.
        EditorFixture.command("CMD_BIND_KEYFORM")
        val parameters = doc.modelSource.currentInstance!!.parameterSet
        onUi { parameters[angleX.guid]!!.value = 12f; parameters[angleY.guid]!!.value = -5f }

        EditorFixture.click("CMD_RESET_PARAMETERS")
        // Both defaults are 0 here, after the values were set to 12 and -5.
        assertEquals(listOf(0f, 0f), listOf(parameters[angleX.guid]!!.value, parameters[angleY.guid]!!.value))

        val list = EditorFixture.clickItemForDialog("CMD_PARAMETER_UTILS")
        // Labels and text components are joined one per line, and the text is passed as the
        // message so a failure shows the whole list.
        val text = onUi { components(list).mapNotNull { (it as? JLabel)?.text ?: (it as? JTextComponent)?.text }.joinToString("\n") }
        assertTrue(text.contains("ParamAngleX (ParamAngleX) : -30.0, 30.0"), text)
        // For angleY the line is checked only up to the dash after the colon.
        assertTrue(text.contains("ParamAngleY (ParamAngleY) : -"), text)
        // The first push button closes the list.
        onUi { pushButtons(list).first().doClick() }
    }

    @Test
    fun theRowsCommandsShowTheParametersAddedSinceThePaletteWasBuilt() {
        val doc = EditorFixture.newModel()
        val palette = onUi { EditorFixture.appCtrl.mainFrameCtrl.paletteCtrl_param.parameterPalette() }
        fun shown() = onUi { palette.allRows().flatMap { it.getParameters() } }
        val (first) = addAngleParameters(doc, "ParamAngleX")
        // A palette that already exists does not show a parameter added later until its rows are
        // refreshed.
        assertTrue(first !in shown())

        EditorFixture.click("CMD_REFRESH_PARAMETER_ROWS")
        assertEquals(listOf(first), shown())
        val (second) = addAngleParameters(doc, "ParamAngleY")
        EditorFixture.click("CMD_RESET_PARAMETER_ROWS")
        // After a reset, the rows list the newer parameter first.
        assertEquals(listOf(second, first), shown())
    }

    @Test
    fun snappingSetsTheParameterUnderThePointerToItsNearestKey() {
        val (doc, _, angle) = newModelWithKeyedMesh()
        val parameters = doc.modelSource.currentInstance!!.parameterSet
        val bar = onUi {
            val row = EditorFixture.appCtrl.mainFrameCtrl.paletteCtrl_param.parameterPalette().allRows().first { angle in it.getParameters() }
            // the widest painted panel inside the row is the row's value bar
            components(row.mainWidget.jComponent).filter { it !== row.mainWidget.jComponent && it.javaClass.simpleName == "SizedPanel" }.maxBy { it.width }
        }
        // the pointer near the right end of the bar, where the key at 30 is nearest
        val at = onUi { bar.locationOnScreen.apply { translate(bar.width - 15, bar.height / 2) } }
        // Robot moves the real pointer, since the command acts on the parameter under the pointer;
        // waitForIdle lets the move settle first.
        Robot().apply { mouseMove(at.x, at.y); waitForIdle() }

        EditorFixture.click("CMD_SNAP_PARAMETER_TO_NEAREST_KEY")
        // The test polls until the value reaches 30, because the snap may land after click
        // returns.
        EditorFixture.await { onUi { parameters[angle.guid]!!.value } == 30f }
    }
}
