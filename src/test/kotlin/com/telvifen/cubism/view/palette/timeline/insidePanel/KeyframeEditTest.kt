package com.telvifen.cubism.view.palette.timeline.insidePanel

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.doc.animation.AnimationTestSupport
import com.telvifen.cubism.doc.animation.movie.effect.attr.CMvAttrF
import com.telvifen.cubism.doc.animation.movie.effect.attr.value.CMutableSequence
import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Source
import com.telvifen.cubism.view.palette.timeline.InternalCtrl_TimelinePalette
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineUtils
import com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.CombinedAttributeRowPanel
import com.telvifen.ui.control.JSlidableFieldFloat
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import java.io.File
import java.util.Locale
import javax.swing.SwingUtilities
import kotlin.math.roundToInt

/** Keys on the key row of a track: added and removed with ctrl-click, moved by dragging, undone; selected keys deleted by Edit > Delete; a value typed into a parameter row; a click in a combined parameter pad; a value edited in a field under a comma locale; a right-click on a key of the graph editor. */
class KeyframeEditTest {

    @TempDir
    lateinit var dir: File

    /** Sends a mouse event to [row] at [frame]. */
    private fun mouse(row: ARowEditPanel, id: Int, frame: Int, modifiers: Int = InputEvent.BUTTON1_DOWN_MASK) = onUi {
        val target = row.paintComp.jComponent
        val x = TimelineState.originX + TimelineState.pixelsFor(frame)
        target.dispatchEvent(MouseEvent(target, id, System.currentTimeMillis(), modifiers, x, 4, 1, false, MouseEvent.BUTTON1))
    }

    /** Sends a mouse event to the key row of [track] at [frame]. */
    private fun mouse(track: ICMvTrack_Source, id: Int, frame: Int, modifiers: Int = InputEvent.BUTTON1_DOWN_MASK) =
        mouse(onUi { (TimelineState.palette.findRowPanel(track) as ATrackRowPanel).absTrackRowEditPanel as ARowEditPanel }, id, frame, modifiers)

    /** The angle parameter of a new scene's model track and the field of its row, at frame 3. */
    private fun angleFieldAtFrame3(): Pair<CMvAttrF, JSlidableFieldFloat> {
        val (_, track) = AnimationTestSupport.sceneWithModel(dir, timeline = true)
        val angle = track.keyParamEffect!!.attrList.first { it.id.idString == "Param__ParamAngleX" } as CMvAttrF
        EditorFixture.await { TimelineState.palette.findRowPanel(track)?.jComponent?.isShowing == true }
        onUi { (TimelineState.palette.findRowPanel(track) as ATrackRowPanel).expandButton.doClick() }
        val field = onUi { TimelineState.attributeRowPanels.first { it.attr === angle }.slidableFloat.jSlidableFieldFloat }
        EditorFixture.await { field.label.isShowing }
        onUi { TimelineState.setCurrentFrame(3) }
        return angle to field
    }

    /** Clicks the label of [field] where a user clicks to edit it. */
    /** Clicks [field], types [text] and presses Enter. */
    private fun enterInField(field: JSlidableFieldFloat, text: String) {
        clickField(field)
        EditorFixture.type(field.textField, text)
        onUi { field.textField.dispatchEvent(KeyEvent(field.textField, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n')) }
    }

    private fun clickField(field: JSlidableFieldFloat) {
        EditorFixture.focusMainWindow()
        onUi {
            val window = SwingUtilities.getWindowAncestor(field)
            val p = SwingUtilities.convertPoint(field.label, 10, 5, window)
            for (id in listOf(MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED)) {
                window.dispatchEvent(MouseEvent(window, id, System.currentTimeMillis(), if (id == MouseEvent.MOUSE_PRESSED) InputEvent.BUTTON1_DOWN_MASK else 0, p.x, p.y, 1, false, MouseEvent.BUTTON1))
            }
        }
    }

    @Test
    fun keysAreAddedMovedAndRemovedOnTheTrackRow() {
        val (_, track) = AnimationTestSupport.sceneWithModel(dir, timeline = true)
        val angle = track.keyParamEffect!!.attrList.first { it.id.idString == "Param__ParamAngleX" } as CMvAttrF
        onUi { (angle.valueData as CMutableSequence).baseValue = 12.0 }
        EditorFixture.await { TimelineState.palette.findRowPanel(track)?.jComponent?.isShowing == true }

        mouse(track, MouseEvent.MOUSE_PRESSED, 10, InputEvent.BUTTON1_DOWN_MASK or InputEvent.CTRL_DOWN_MASK)
        mouse(track, MouseEvent.MOUSE_RELEASED, 10, InputEvent.CTRL_DOWN_MASK)
        assertEquals(listOf(10), angle.keyFrames.toList())
        assertEquals(12.0, onUi { angle.getDoubleValue(10) })

        // the key clicked is selected (once the row is painted); dragging it moves it
        val row = onUi { (TimelineState.palette.findRowPanel(track) as ATrackRowPanel).absTrackRowEditPanel as ARowEditPanel }
        EditorFixture.await { row.selectedKeys.contains(10) }
        mouse(track, MouseEvent.MOUSE_PRESSED, 10)
        for (frame in 11..20) mouse(track, MouseEvent.MOUSE_DRAGGED, frame)
        mouse(track, MouseEvent.MOUSE_RELEASED, 20, 0)
        assertEquals(listOf(20), angle.keyFrames.toList())
        EditorFixture.command("CMD_UNDO")
        assertEquals(listOf(10), angle.keyFrames.toList())

        mouse(track, MouseEvent.MOUSE_PRESSED, 10, InputEvent.BUTTON1_DOWN_MASK or InputEvent.CTRL_DOWN_MASK)
        mouse(track, MouseEvent.MOUSE_RELEASED, 10, InputEvent.CTRL_DOWN_MASK)
        assertEquals(emptyList<Int>(), angle.keyFrames.toList())
    }

    @Test
    fun deleteTakesTheSelectedKeysOutAndEscapeDeselectsThem() {
        val (_, track) = AnimationTestSupport.sceneWithModel(dir, timeline = true)
        val angle = track.keyParamEffect!!.attrList.first { it.id.idString == "Param__ParamAngleX" } as CMvAttrF
        EditorFixture.await { TimelineState.palette.findRowPanel(track)?.jComponent?.isShowing == true }
        for (frame in listOf(10, 20)) {
            mouse(track, MouseEvent.MOUSE_PRESSED, frame, InputEvent.BUTTON1_DOWN_MASK or InputEvent.CTRL_DOWN_MASK)
            mouse(track, MouseEvent.MOUSE_RELEASED, frame, InputEvent.CTRL_DOWN_MASK)
        }
        // the key at 20 clicked on the row of the parameter
        val row = onUi { TimelineUtils.getAttributeRowPanels().first { it.attr === angle } }
        mouse(row, MouseEvent.MOUSE_PRESSED, 20)
        mouse(row, MouseEvent.MOUSE_RELEASED, 20, 0)

        EditorFixture.command("CMD_DELETE")
        assertEquals(listOf(10), angle.keyFrames.toList())
        EditorFixture.command("CMD_UNDO")
        assertEquals(listOf(10, 20), angle.keyFrames.toList())

        EditorFixture.command("CMD_ESCAPE")
        EditorFixture.command("CMD_DELETE")
        assertEquals(listOf(10, 20), angle.keyFrames.toList())
    }

    /** A value typed into the field of an unselected parameter row keys it and shows at once. */
    @Test
    fun aValueTypedIntoAnUnselectedRowShowsInItsField() {
        val (angle, field) = angleFieldAtFrame3()
        enterInField(field, "12")
        assertEquals("12.000", onUi { field.label.text })
        assertEquals(listOf(3), angle.keyFrames.toList())
        assertEquals(12.0, onUi { angle.getDoubleValue(3) })
    }

    /** A right-click on a key of the graph editor whose menu comes on the release ends the press: a later drag off the keys moves none. */
    @Test
    fun aRightClickOnAGraphKeyLeavesNoDragBehind() {
        val (angle, field) = angleFieldAtFrame3()
        enterInField(field, "12")
        val graph = TimelineState.palette.graphEditor.jComponent
        EditorFixture.await { graph.isShowing && graph.height > 0 }
        onUi {
            // where the graph editor draws the key at frame 3
            val x = InternalCtrl_TimelinePalette.TRACK_COLUMN_WIDTH + TimelineState.originX + TimelineState.pixelsFor(3) - TimelineState.getViewport().viewPosition.x
            val y = (12 + (angle.rangeMax - 12.0) / (angle.rangeMax - angle.rangeMin) * (graph.height - 24)).roundToInt()
            fun send(id: Int, y: Int, mask: Int, button: Int, popup: Boolean = false) =
                graph.dispatchEvent(MouseEvent(graph, id, System.currentTimeMillis(), mask, x, y, 1, popup, button))
            send(MouseEvent.MOUSE_PRESSED, y, InputEvent.BUTTON3_DOWN_MASK, MouseEvent.BUTTON3)
            send(MouseEvent.MOUSE_RELEASED, y, 0, MouseEvent.BUTTON3, popup = true)
            EditorFixture.popupMenu()!!.isVisible = false
            // a left drag from the top of the graph, away from the key
            send(MouseEvent.MOUSE_PRESSED, 2, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1)
            send(MouseEvent.MOUSE_DRAGGED, 2, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1)
            send(MouseEvent.MOUSE_RELEASED, 2, 0, MouseEvent.BUTTON1)
        }
        assertEquals(12.0, onUi { angle.getDoubleValue(3) })
    }

    /** A click in the pad of two combined parameters keys both, also where the decimal separator is a comma. */
    @Test
    fun aClickInTheCombinedParameterPadKeysBothInACommaLocale() {
        EditorFixture.newModel()
        AnimationTestSupport.addScene()
        AnimationTestSupport.showTimeline()
        val track = AnimationTestSupport.dropModel(AnimationTestSupport.modelFile(dir, combined = true))
        onUi { (TimelineState.palette.findRowPanel(track) as ATrackRowPanel).expandButton.doClick() }
        val row = onUi { TimelineState.attributeRowPanels.filterIsInstance<CombinedAttributeRowPanel>().first { it.attr.track === track } }
        val pad = onUi { EditorFixture.components(row.jComponent).first { it.mouseListeners.contains(row.getPaintCompMouseListener()) } }
        EditorFixture.await { pad.isShowing && pad.height > 0 }
        val before = Locale.getDefault()
        Locale.setDefault(Locale.GERMANY)
        try {
            onUi {
                for ((id, mask) in listOf(MouseEvent.MOUSE_PRESSED to InputEvent.BUTTON1_DOWN_MASK, MouseEvent.MOUSE_RELEASED to 0)) {
                    pad.dispatchEvent(MouseEvent(pad, id, System.currentTimeMillis(), mask, pad.width / 2, pad.height / 3, 1, false, MouseEvent.BUTTON1))
                }
            }
        } finally {
            Locale.setDefault(before)
        }
        assertEquals(listOf(0), row.attrSec.keyFrames.toList())
        assertTrue(onUi { row.attrSec.getDoubleValue(0) }.let { it > 0.0 && it < 1.0 })
    }

    /** With a comma as decimal separator, the value shown in the field and edited there is applied. */
    @Test
    fun aValueEditedInTheFieldUnderACommaLocaleIsApplied() {
        val (angle, field) = angleFieldAtFrame3()
        val before = Locale.getDefault()
        try {
            Locale.setDefault(Locale.GERMANY)
            clickField(field)
            EditorFixture.await { field.textField.isShowing && field.textField.width > 0 }
            // a 1 put in front of the shown 0.000 makes 10
            onUi { field.textField.dispatchEvent(KeyEvent(field.textField, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_HOME, KeyEvent.CHAR_UNDEFINED)) }
            EditorFixture.type(field.textField, "1")
            onUi { field.textField.dispatchEvent(KeyEvent(field.textField, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n')) }
            assertEquals(10.0, onUi { angle.getDoubleValue(3) })
        } finally {
            Locale.setDefault(before)
        }
    }
}
