/*
 * Drag-gesture handler that pops up a context menu of draw order nudge buttons for a
 * DrawOrderSelectableUiFactory. On each gesture it builds a fresh menu holding one grid pane of
 * paired minus and plus buttons at steps of 100, 10 and 1. Each button runs its action against the
 * same factory. In-house licenses also get a button for SetValueAllFormAction.
 */
package com.telvifen.cubism.view.palette.inspector.editPalette.properties

import com.telvifen.cubism.util.InhouseLicense
import com.telvifen.type.CColor
import com.telvifen.ui.container.CGridPane
import com.telvifen.ui.control.CButton
import com.telvifen.ui.control.CIconButton
import com.telvifen.ui.event.DragGesture
import com.telvifen.ui.menu.ContextMenu
import app.text.Messages
import java.awt.GridBagConstraints
import java.awt.GridBagLayout

internal class NudgeMenuBuilder(
    private val button: CButton,
    private val factory: DrawOrderSelectableUiFactory,
) : (DragGesture) -> Unit {
    override fun invoke(event: DragGesture) {
        // A disabled button ignores the gesture, so no menu is built or shown.
        if (!button.isEnabled)
            return

        val menu = run {
            val menu = ContextMenu()

            menu.popup.layout = GridBagLayout()

            // The single grid pane sits at column 0, row 0, spans two columns and stretches
            // horizontally with the popup width.
            val gridBag = GridBagConstraints()
            gridBag.weightx = 1.0
            gridBag.weighty = 0.0
            gridBag.fill = GridBagConstraints.HORIZONTAL
            gridBag.anchor = GridBagConstraints.CENTER
            gridBag.gridx = 0
            gridBag.gridy = 0
            gridBag.gridwidth = 2

            // The pane background is copied from the popup background so the two blend together.
            menu.popup.add(
                CGridPane(
                    2,
                    4
                ).apply { backgroundColor = CColor(menu.popup.background) }.apply {
                    +CIconButton(null, DrawOrderMinus100Action(factory)).apply {
                        text = "-100"
                    }
                    +CIconButton(null, DrawOrderPlus100Action(factory)).apply {
                        text = "+100"
                    }

                    +CIconButton(null, DrawOrderMinus10Action(factory)).apply {
                        text = "-10"
                    }
                    +CIconButton(null, DrawOrderPlus10Action(factory)).apply {
                        text = "+10"
                    }

                    +CIconButton(null, DrawOrderMinus1Action(factory)).apply {
                        text = "-1"
                    }
                    +CIconButton(null, DrawOrderPlus1Action(factory)).apply {
                        text = "+1"
                    }

                    // The license is checked each time a menu is built.
                    if (InhouseLicense.isInhouse()) {
                        +CIconButton(null, SetValueAllFormAction(factory)).apply {
                            text = Messages.translate("CUB3-2226")
                        }
                    }
                }.jComponent, gridBag
            )

            menu
        }

        // A new menu is created and shown for every gesture, so the menu has no state that carries
        // over.
        menu.showAtEvent(event)
    }
}
