/*
 * Opens the settings dialog of the selected parameter, changes the name and the maximum, and
 * confirms both with one OK. Two undos follow: the first takes back only the maximum, the second
 * the name, so one OK yields two undo steps with the range undone first.
 */
package com.telvifen.cubism.view.palette.parameter.dialog

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.find
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.EditorFixture.pushButtons
import com.telvifen.cubism.addAngleParameters
import com.telvifen.cubism.selectInParameterPalette
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import javax.swing.JFormattedTextField
import javax.swing.JSpinner
import javax.swing.JTextField

/** The settings dialog of the parameter selected in the palette: its name and range changed, each change undoable. */
class ParameterDialogTest {

    @Test
    fun theNameAndMaximumChangeAndUndoTakesThemBackOneByOne() {
        val doc = EditorFixture.newModel()
        val (angle) = addAngleParameters(doc, "ParamAngleX")
        selectInParameterPalette(angle)

        val dialog = EditorFixture.clickItemForDialog("CMD_PARAMETER_DIALOG")
        onUi {
            // ID, name; min, max, default
            val name = find<JTextField>(dialog).filter { it !is JFormattedTextField }[1]
            name.text = "Angle X"
            name.postActionEvent()
            // Spinner 1 is the maximum; it takes a Double and is read back as 45f.
            find<JSpinner>(dialog)[1].value = 45.0
        }
        // The first push button is taken as OK.
        onUi { pushButtons(dialog).first().doClick() }
        assertEquals(listOf("Angle X", 45f), listOf(angle.name, angle.maxValue))

        EditorFixture.command("CMD_UNDO")
        assertEquals(listOf("Angle X", 30f), listOf(angle.name, angle.maxValue))
        EditorFixture.command("CMD_UNDO")
        assertEquals("ParamAngleX", angle.name)
    }
}
