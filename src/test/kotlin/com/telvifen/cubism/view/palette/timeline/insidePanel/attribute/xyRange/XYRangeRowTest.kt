/*
 * Builds an XYRangeRow on its own, outside any palette, around a shared ParamEditState. A stub
 * source and a stub listener supply what the row asks for. Mouse events are sent to the row's pad,
 * and the assertions read the state's marked set and the changes it reports through onChange.
 */
package com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.xyRange

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.doc.model.id.CParameterId
import com.telvifen.cubism.view.palette.parameter.ui.ParameterSelectionListener
import com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.model.ParamAttributeSource
import com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.model.ParamEditState
import com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.singleRange.ParamRangeModel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.awt.Component
import java.awt.event.MouseEvent

/** The row of two parameters joined on one pad: pressing and releasing the pad. */
class XYRangeRowTest {

    private val x = CParameterId("ParamAngleX")
    private val y = CParameterId("ParamAngleY")
    /**
     * The stub source hands this state to the row, and the tests read it afterwards. JUnit makes a
     * new instance for each test, so each test gets a fresh state.
     */
    private val state = ParamEditState()

    /** The pad of a row of [x] and [y] kept in [state]. */
    private fun pad(): Component {
        // Read for its initialization only; the value is not used.
        EditorFixture.appCtrl
        val source = object : ParamAttributeSource() {
            override fun getParameterGroup() = TODO()
            override fun getValue(pid: CParameterId) = state.getValue(pid)
            override fun getValueMap() = emptyMap<CParameterId, List<Float>>()
            override fun getState() = state
            override fun getName() = "Angle"
            override fun isVisible() = true
            override fun isFolded() = false
            override fun reset() {}
            override fun getParameterSet() = TODO()
        }
        // Selection notices are ignored, and the selected index is fixed at 0.
        val ui = object : ParameterSelectionListener {
            override val selectedIndex = 0
            override fun notifySelection(kind: Int, notify: Boolean) {}
        }
        return onUi {
            // Both ranges run from -30 to 30 and start at 0; the trailing lambda does nothing.
            val row = XYRangeRow(source, ParamRangeModel(x, "X", -30f, 30f, 0f, null), ParamRangeModel(y, "Y", -30f, 30f, 0f, null), ui) {}
            // The pane is given a size of 300 by 64 and laid out, so the pad has bounds a press
            // can land in.
            row.pane.jComponent.setSize(300, 64)
            row.pane.jComponent.doLayout()
            // The pad is taken to be the pane's last child.
            row.pane.jComponent.components.last()
        }
    }

    @Test
    fun aPressOnThePadMarksBothParameters() {
        EditorFixture.mousePress(pad())
        assertEquals(setOf(x, y), state.marked)
    }

    @Test
    fun onlyTheReleaseOfThePadEndsTheChange() {
        val pad = pad()
        val finals = ArrayList<Boolean>()
        // Only the isFinal flag of each change is recorded, in the order the calls arrive.
        state.onChange = { _, _, isFinal -> finals += isFinal }
        EditorFixture.mousePress(pad)
        onUi { pad.dispatchEvent(MouseEvent(pad, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, 4, 4, 1, false, MouseEvent.BUTTON1)) }
        // The press gives two changes that are not final and the release gives two final ones.
        assertEquals(listOf(false, false, true, true), finals)
    }
}
