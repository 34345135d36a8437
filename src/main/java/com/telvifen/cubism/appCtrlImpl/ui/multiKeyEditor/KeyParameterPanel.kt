/*
 * Builds the key-parameter side of the multi-key editor: a titled vertical box holding a toggle
 * button row above a scroll pane that wraps the widget of a KeyParameterController. The controller
 * owns the parameter rows, and the panel only drives their "all keys selected" state. One onChange
 * callback is shared by the panel and the controller. Construction checks every row, and no
 * callback fires then because onChange is still null.
 */
package com.telvifen.cubism.appCtrlImpl.ui.multiKeyEditor

import app.text.Messages
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.param.CParameterSource
import com.telvifen.cubism.view.palette.parameter.CEPaletteCtrl_Param
import com.telvifen.ui.border.CBorder
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CScrollPane
import com.telvifen.ui.container.CSpacer
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.container.layout.FillPolicy
import com.telvifen.ui.control.CButton
import javax.swing.BorderFactory
import javax.swing.JScrollPane

class KeyParameterPanel(
    model: CModel,
    selectedObjectParameters: List<CParameterSource>,
    viewCtrlParam: CEPaletteCtrl_Param.ViewCtrlParam
) {

    val container = CVBox()
    private val scrollPane = CScrollPane()

    val controller: KeyParameterController = KeyParameterController(model, selectedObjectParameters, viewCtrlParam)

    /**
     * The setter also hands the callback to the controller, so row edits made inside the
     * controller and bulk toggles from this panel both report through the same function.
     */
    var onChange: (() -> Unit)? = null
        set(value) {
            field = value
            controller.setOnChange(value)
        }

    /**
     * The property setter already compiles to setOnChange on the JVM, so this method needs a
     * different JVM name to avoid a signature clash.
     */
    @JvmName("setOnChangeFunc")
    fun setOnChange(f: (() -> Unit)?) {
        onChange = f
    }

    private val buttonRow = CHBox().apply {
        +CButton(Messages.instance.translate("CUB3-1577")).also { checkAllButton ->
            checkAllButton.addOnAction {
                // This toggles the rows. If any row is not fully selected, every row is checked.
                // Only when all rows are already checked does the click uncheck them all. With
                // three rows and one unchecked, the result is true.
                val shouldCheckAll = controller.getRows().any { !it.isAllKeySelected() }
                applyAllKeySelected(shouldCheckAll)
            }
        }
        +CSpacer()
    }

    private val scrollRow = CHBox().apply {
        scrollPane.jScrollPane.also { scroll ->
            scroll.verticalScrollBarPolicy = JScrollPane.VERTICAL_SCROLLBAR_ALWAYS
            // The horizontal scroll bar is turned off, so rows must fit the width given by
            // setHgrow. The vertical bar is always shown, which keeps the width from jumping as
            // rows are added.
            scroll.horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
        }

        +scrollPane.also { pane ->
            with(pane) { +controller.widget }
        }
        setHgrow(scrollPane, FillPolicy.ALWAYS)
    }

    init {
        container.apply {
            setBorder(CBorder.of(BorderFactory.createTitledBorder(Messages.instance.translate("CUB3-1576"))))
            +buttonRow
            +scrollRow
            setVgrow(scrollRow, FillPolicy.ALWAYS)
        }
        applyAllKeySelected(true)
    }

    private fun applyAllKeySelected(allKeySelected: Boolean) {
        controller.getRows().forEach { target ->
            target.setAllKeySelected(allKeySelected)
            target.updateCheckAllKey()
            target.repaint()
        }
        // The callback fires once after every row is updated and repainted, not once per row.
        onChange?.invoke()
    }

}
