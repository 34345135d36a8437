/*
 * Tests that drive the parameter palette with Swing events and then check both the model and the
 * palette's rows. Parameters go straight into the model through ParameterEditor, and the update
 * manager is then told to update so the palette catches up. Bars and pads get synthetic press and
 * release pairs at computed points, and menu items and dialogs are reached through EditorFixture
 * helpers. Most tests end with CMD_UNDO, which checks that each edit went in as one undoable step.
 * closePopup runs after every test, because a click on a bar leaves the key popup open.
 */
package com.telvifen.cubism.view.palette.parameter

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.appCtrl
import com.telvifen.cubism.EditorFixture.command
import com.telvifen.cubism.EditorFixture.find
import com.telvifen.cubism.EditorFixture.newModel
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.doc.model.id.CParameterGroupId
import com.telvifen.cubism.doc.model.id.CParameterId
import com.telvifen.cubism.doc.model.param.CParameterSource
import com.telvifen.cubism.doc.model.param.group.CParameterGroup
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.addAngleParameters
import com.telvifen.cubism.newModelWithMesh
import com.telvifen.cubism.selectInParameterPalette
import com.telvifen.cubism.view.palette.parameter.editor.ParameterEditor
import com.telvifen.cubism.view.palette.parameter.ui.ParameterPopupManager
import com.telvifen.cubism.view.palette.parameter.ui.SingleParameterRowWidget
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import java.awt.Window
import java.awt.event.InputEvent
import java.awt.event.MouseEvent
import javax.swing.AbstractButton
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JFormattedTextField
import javax.swing.JMenuItem
import javax.swing.JSpinner
import javax.swing.JTextField
import javax.swing.SwingUtilities

/** The parameter palette: its rows follow the model's parameters, the bars set values, the popup adds keys, the menu adds parameters and groups. */
class ParameterPaletteTest {

    /**
     * A getter rather than a stored value, so each use asks the controller again and sees the
     * palette as it is at that moment.
     */
    private val palette get() = appCtrl.mainFrameCtrl.paletteCtrl_param.getPalette()

    /** The keyform popup that a release on a bar leaves showing is closed, as a click elsewhere closes it. */
    @AfterEach
    fun closePopup() = onUi { ParameterPopupManager.hide() }

    /** Adds a parameter -30..30 to the model as the palette's editor does, and lets the palette follow. */
    private fun addParameter(doc: CModelingDocument, id: String, name: String): CParameterSource {
        // The source is built and inserted in one onUi block, so the parameter returned is the
        // very object the editor put into the model, with the range -30 to 30.
        val parameter = onUi {
            val source = doc.modelSource
            CParameterSource(source.handler.createId(CParameterId(id)), name, -30f, 30f, 0f).also {
                // The three callbacks are empty, so this helper reacts to none of them.
                ParameterEditor(appCtrl.completePack).insertParameter(it, null, {}, {}, {})
            }
        }
        // The palette's rows are read from this update; without it, rowNames and clickBar would
        // not find the new parameter.
        appCtrl.completePack.updateManager.updateParameter(true)
        // The short sleep and the empty onUi round trip give the palette time to follow before
        // callers read its rows.
        Thread.sleep(100)
        onUi { }
        return parameter
    }

    /**
     * Rows come in palette order, and group rows are included, as "Face" shows in the first test.
     */
    private fun rowNames(): List<String?> = onUi { palette.allRows().map { it.getParameterName() } }

    /** Presses the bar of the row of [parameter] where it stands for [value], then releases it. */
    private fun clickBar(parameter: CParameterSource, value: Float) = onUi {
        // single fails the test unless exactly one row targets the parameter.
        val row = palette.allRows().single { it.isTarget(parameter) } as SingleParameterRowWidget
        val box = row.mainWidget.jComponent
        // The deepest component at the centre of the row's box is taken as the bar, and the cast
        // fails if something else sits there.
        val bar = SwingUtilities.getDeepestComponentAt(box, box.width / 2, box.height / 2) as JComponent
        // The value is mapped linearly onto the bar with 10 pixels kept free at each end. For
        // -30..30, a value of 15 on a bar 220 wide gives 10 + 45/60 * 200 = 160.
        val x = 10 + ((value - parameter.minValue) / (parameter.maxValue - parameter.minValue) * (bar.width - 20)).toInt()
        // Both press and release are sent, as a real click would send them; the release is also
        // what leaves the key popup showing.
        for (id in listOf(MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED)) {
            bar.dispatchEvent(MouseEvent(bar, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, x, bar.height / 2, 1, false, MouseEvent.BUTTON1))
        }
    }

    /**
     * The value a bar sets is read from the document's current instance by guid, not from the
     * source, which holds only the range.
     */
    private fun value(doc: CModelingDocument, parameter: CParameterSource): Float =
        onUi { doc.modelSource.currentInstance!!.parameterSet[parameter.guid]!!.value }

    @Test
    fun theRowsFollowTheParametersAndGroupsAndTheBarSetsTheValue() {
        val doc = newModel()
        val angle = addParameter(doc, "ParamAngleX", "Angle X")
        onUi {
            val group = CParameterGroup("Face", doc.modelSource.handler.createId(CParameterGroupId("ParamGroupFace")) as CParameterGroupId)
            doc.modelSource.handler.addParameterGroup(doc.modelSource.rootParameterGroup, group)
        }
        // Eye L is added after the group, and the expected rows keep the group's own row between
        // the two parameters.
        addParameter(doc, "ParamEyeLOpen", "Eye L")
        assertEquals(listOf("Angle X", "Face", "Eye L"), rowNames())

        clickBar(angle, 15f)
        // The tolerance covers the pixel rounding in clickBar: one pixel is 60 / (width - 20)
        // units, which is at most 0.6 once the bar is 120 pixels wide.
        assertEquals(15f, value(doc, angle), 0.6f)
        val row = onUi { palette.allRows().first() as SingleParameterRowWidget }
        // The row widget's own value has to match the model, so the widget follows the value set
        // through it.
        assertEquals(value(doc, angle), onUi { row.param_currentValue })
    }

    @Test
    fun theChainButtonCombinesAParameterWithTheNextIntoOneRowWhosePadSetsBoth() {
        val doc = newModel()
        val x = addParameter(doc, "ParamAngleX", "Angle X")
        val y = addParameter(doc, "ParamAngleY", "Angle Y")
        val first = onUi { palette.allRows().first() as SingleParameterRowWidget }
        // The first button in the row's box is the chain button; it joins this row with the next
        // one.
        onUi { find<AbstractButton>(first.mainWidget.jComponent).first().doClick() }

        // single fails if the join left more than one row.
        val row = onUi { palette.allRows().single() }
        assertEquals(listOf(x, y), row.getParameters())
        onUi {
            val box = row.mainWidget.jComponent
            // A point 20 pixels in from the right of the joined row is taken to lie on the pad.
            val pad = SwingUtilities.getDeepestComponentAt(box, box.width - 20, box.height / 2) as JComponent
            // the pad's top right corner: both at their maximum
            for (id in listOf(MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED)) {
                // Six pixels in from the right and top keeps the point inside the pad; exactly 30
                // is expected for both values, so this point has to map to the maxima.
                pad.dispatchEvent(MouseEvent(pad, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, pad.width - 6, 6, 1, false, MouseEvent.BUTTON1))
            }
        }
        assertEquals(listOf(30f, 30f), listOf(value(doc, x), value(doc, y)))
    }

    /** The item [text] of the palette's menu, as its button above the rows shows it (the menu closed again). */
    private fun menuItem(text: String): JMenuItem = onUi {
        // The palette is shown first so that its menu button is laid out and can be clicked.
        EditorFixture.showPalette(appCtrl.mainFrameCtrl.paletteCtrl_param.paletteId)
        find<AbstractButton>(palette.paramUi.jComponent).first().doClick()
        val menu = EditorFixture.popupMenu()!!
        // The popup is hidden at once; the returned item is still a live JMenuItem that doClick
        // can fire.
        menu.isVisible = false
        // first throws if no item has this text, so a renamed item fails here.
        menu.subElements.map { it.component as JMenuItem }.first { it.text == text }
    }

    @Test
    fun newParameterAsksForItsSettingsRefusesAnIdInUseAndAddsItAfterTheSelectedRow() {
        val doc = newModel()
        val (x, y) = addAngleParameters(doc, "ParamAngleX", "ParamAngleY")
        selectInParameterPalette(x)
        val dialog = EditorFixture.clickForDialog(menuItem("New parameter"))
        // ID, name; min, max, default; repeat, morph target
        fun text(i: Int, value: String) = find<JTextField>(dialog).filter { it !is JFormattedTextField }[i].run { text = value; postActionEvent() }
        // The first attempt uses "ParamAngleY", an ID already taken by y; OK has to leave the
        // dialog open. postActionEvent fires the field's listeners as Enter would.
        onUi { text(0, "ParamAngleY") }
        EditorFixture.press(dialog)
        assertTrue(onUi { dialog.isShowing })
        onUi {
            text(0, "ParamEyeLOpen")
            text(1, "Eye L")
            // Spinner 1 is the maximum; the minimum is not typed, so the expected -1 is whatever
            // the dialog offers.
            find<JSpinner>(dialog)[1].value = 2.0
            // Check box 1 is the morph target option, which leads to the type MORPH_TARGET.
            find<JCheckBox>(dialog)[1].doClick()
        }
        EditorFixture.press(dialog)
        EditorFixture.awaitClosed(dialog)

        val eye = onUi { doc.modelSource.allParameters.single { it.id.idString == "ParamEyeLOpen" } }
        assertEquals(listOf("Eye L", -1f, 2f, CParameterSource.Type.MORPH_TARGET), listOf(eye.name, eye.minValue, eye.maxValue, eye.paramType))
        // The new parameter lands right after the selected x and is listed by its name, while the
        // others show their IDs as names.
        assertEquals(listOf("ParamAngleX", "Eye L", "ParamAngleY"), rowNames())
        command("CMD_UNDO")
        // One undo removes the new parameter entirely.
        assertEquals(listOf(x, y), onUi { doc.modelSource.rootParameterGroup.children.toList() })
    }

    @Test
    fun newGroupTakesTheSelectedParameterInItsPlace() {
        val doc = newModel()
        val (x, y) = addAngleParameters(doc, "ParamAngleX", "ParamAngleY")
        selectInParameterPalette(y)
        // With y selected, the new group takes y's place in the root group and takes y inside it.
        onUi { menuItem("New group").doClick() }

        val group = onUi { doc.modelSource.rootParameterGroup.children[1] as CParameterGroup }
        assertEquals(listOf(y), onUi { group.children.toList() })
        // The group's row stands where y stood, with y listed after it.
        assertEquals(listOf("ParamAngleX", group.name, "ParamAngleY"), rowNames())
        command("CMD_UNDO")
        assertEquals(listOf(x, y), onUi { doc.modelSource.rootParameterGroup.children.toList() })
    }

    @Test
    fun theAddKeyButtonOfThePopupBindsTheSelectedMeshAtTheValue() {
        val (doc, mesh) = newModelWithMesh()
        val angle = addParameter(doc, "ParamAngleX", "Angle X")
        val before = onUi { Window.getWindows().filter { it.isShowing }.toSet() }
        // 30 is the maximum, so the press lands at x = width - 10, the bar's right end.
        clickBar(angle, 30f)

        // the popup beside the row: add, remove and the menu caret
        onUi {
            // single fails unless exactly one new window showed, namely the popup.
            val popup = Window.getWindows().single { it.isShowing && it !in before }
            find<AbstractButton>(popup).first().doClick()
        }
        // The key is placed at the value the bar set, so the only key is 30.
        assertEquals(listOf(30f), mesh.keyformGridSource.findKeyformBinding(angle.guid)?.keys?.toList())

        command("CMD_UNDO")
        // Undo removes the binding itself, not just the key.
        assertNull(mesh.keyformGridSource.findKeyformBinding(angle.guid))
    }
}
