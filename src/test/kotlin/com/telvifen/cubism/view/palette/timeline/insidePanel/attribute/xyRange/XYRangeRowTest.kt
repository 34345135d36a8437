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

/** The row of two parameters joined on one pad: pressing the pad. */
class XYRangeRowTest {

    @Test
    fun aPressOnThePadMarksBothParameters() {
        EditorFixture.appCtrl
        val x = CParameterId("ParamAngleX")
        val y = CParameterId("ParamAngleY")
        val state = ParamEditState()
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
        val ui = object : ParameterSelectionListener {
            override val selectedIndex = 0
            override fun notifySelection(kind: Int, notify: Boolean) {}
        }
        val pad = onUi {
            val row = XYRangeRow(source, ParamRangeModel(x, "X", -30f, 30f, 0f, null), ParamRangeModel(y, "Y", -30f, 30f, 0f, null), ui) {}
            row.pane.jComponent.setSize(300, 64)
            row.pane.jComponent.doLayout()
            row.pane.jComponent.components.last()
        }

        EditorFixture.mousePress(pad)
        assertEquals(setOf(x, y), state.marked)
    }
}
