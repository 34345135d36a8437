/*
 * Builds a horizontal box that frames a text field, and an optional icon button after it, with a
 * one-pixel theme border, and keeps the box background in step with its enabled flag. Callers put
 * asWidget() into their layout and switch state only through setEnabledState, so the colour stays
 * matched.
 */
package com.telvifen.cubism.view.palette.inspector.editPalette.properties

import com.telvifen.type.CColor
import com.telvifen.type.CInsets
import com.telvifen.ui.CWidget
import com.telvifen.ui.FlatLaF.FlatLaFCommon
import com.telvifen.ui.border.CLineBorder
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.layout.FillPolicy
import com.telvifen.ui.control.CIconButton
import com.telvifen.ui.control.CTextField
import javax.swing.plaf.InsetsUIResource

/**
 * Composite widget that draws a thin border around a text field plus
 * an optional trailing button.
 *
 * Background colour tracks enabled state: enabled → enabled colour,
 * disabled → disabled colour.
 */
class BorderedFieldBox(
    private val textField: CTextField,
    private val button: CIconButton?,
) {
    private val container: CHBox = CHBox()

    init {
        with(container) {
            setSpacing(6)
            setBorder(CLineBorder(borderColor, 1))
            // Only the left value of the companion padding is used here, giving a 2-pixel gap
            // before the text field; the other three sides are 0.
            setPadding(CInsets(0, BorderedFieldBox.padding.left, 0, 0))
            setBackgroundColor(enabledColor)
            +textField
            button?.let { +it }
            // The text field gets any extra width; no grow policy is set for the button here.
            setHgrow(textField, FillPolicy.ALWAYS)
        }
        // If the container is already enabled, this call returns early, so the enabled colour set
        // directly above is what the box shows at first.
        setEnabledState(true)
    }

    fun asWidget(): CWidget = container

    fun setEnabledState(enabled: Boolean) {
        // Calls that do not change the state are no-ops, so the background is repainted only on a
        // real change.
        if (asWidget().isEnabled() == enabled) return
        asWidget().setEnabled(enabled)
        updateBackground(enabled)
    }

    private fun updateBackground(enabled: Boolean) {
        container.setBackgroundColor(if (enabled) enabledColor else disabledColor)
    }

    /**
     * These values are read once, on first use of the class, and all instances share them; a later
     * theme change is not reflected.
     */
    companion object {
        private val enabledColor: CColor = CColor(FlatLaFCommon.theme.fieldBackground())
        private val disabledColor: CColor = CColor(FlatLaFCommon.theme.disabledFieldBackground())
        private val borderColor: CColor = CColor(FlatLaFCommon.theme.fieldBorder())
        private val padding = InsetsUIResource(0, 2, 0, 0)
    }
}
