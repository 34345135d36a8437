/*
 * Builds one checkable row for a parameter source in a physics parameter tree. The row is a
 * horizontal box holding a check box and a label, tinted with the source's visibility color, and
 * it attaches itself to the parent view's container as soon as it is built. Child add and remove
 * calls go to the parent, and refresh keeps the label text and its contrast color current.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer.physics

import com.telvifen.cubism.doc.model.param.CParameterSource
import com.telvifen.cubism.view.palette.parameter.ui.PaletteColors
import com.telvifen.type.CColor
import com.telvifen.type.CInsets
import com.telvifen.ui.FlatLaF.FlatLaFCommon
import com.telvifen.ui.container.CContainer
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.layout.FillPolicy
import com.telvifen.ui.control.CCheckBox
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.control.ControlHost

open class PhysicsParameterRow(private val parent: ParameterTreeView, val source: CParameterSource, controlHost: ControlHost) : ParameterTreeView {
    val row: CHBox = CHBox()
    /**
     * The label starts with the current labelText, and refresh updates it later.
     */
    private val label: CLabel = CLabel(labelText)
    val checkBox: CCheckBox = CCheckBox()

    /**
     * The text is read from the source on every access, so refresh can notice a changed name.
     */
    open val labelText: String get() = source.getNameOrShortIdString()

    val visibilityColor: CColor
        get() {
            return PaletteColors.ColorChoice.toCColor(source.getVisibilityColorAlpha20())
        }

    override val container: CContainer get() = row
    val isSelectable: Boolean get() = true

    override fun getCheckState(): Boolean? = checkBox.isSelected()

    override fun isChecked(): Boolean = checkBox.isSelected()

    override fun refresh() {
        // The text is only set when it differs, so an unchanged name leaves the label alone.
        if (label.text != labelText) {
            label.text = labelText
        }
        // Keep the label readable on the row's background color
        val expected = FlatLaFCommon.getTheme().textColorFor(row.backgroundColor.jColor)
        if (label.textColor.jColor != expected) {
            label.textColor = CColor(expected)
        }
    }

    override fun setChecked(checked: Boolean) {
        checkBox.setSelected(checked)
    }

    /**
     * A row has no children of its own, so adds and removes go straight to the parent view.
     */
    override fun addChild(child: ParameterTreeView) {
        parent.addChild(child)
    }

    override fun removeChild(child: ParameterTreeView) {
        parent.removeChild(child)
    }

    /**
     * Rows are leaves, so there is nothing to expand or collapse.
     */
    override fun setExpanded(expanded: Boolean) {}

    // Applies the check box state and passes the change up to the parent
    private fun syncFromCheckBox() {
        setChecked(checkBox.isSelected())
        addChild(this)
        removeChild(this)
    }

    init {
        label.isOpaque = false
        checkBox.isOpaque = false
        // The host calls syncFromCheckBox on every change to the check box.
        controlHost.addCheckListener(checkBox) { syncFromCheckBox() }
        row.setPadding(CInsets(0, 10, 0, 10))
        row.setBackgroundColor(visibilityColor)
        checkBox.setPadding(CInsets(0, 5, 0, 5))
        // The check box comes first and the label after it, and the label takes all the extra
        // width.
        with(row) { +checkBox }
        with(row) { +label }
        row.setHgrow(label, FillPolicy.ALWAYS)
        // The row adds itself to the parent's container, so building it is enough to show it.
        with(parent.container) { +row }
    }
}
