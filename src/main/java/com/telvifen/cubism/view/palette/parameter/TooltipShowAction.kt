/*
 * Shows or hides a tooltip with the parameter name once the mouse has rested over the palette. The
 * tooltip is sized to the measured text and placed beside the hovered entry's widget. All state is
 * read from the owner through static accessors.
 */
package com.telvifen.cubism.view.palette.parameter

import com.telvifen.type.CPoint
import java.awt.Dimension
import java.awt.Toolkit

class TooltipShowAction(private val owner: ParamTooltipController) : Function0<Unit> {
    override fun invoke() {
        // Acts only if more than 800 ms have passed since the last mouse move. For example, a call
        // 500 ms after a move neither shows nor hides the tooltip.
        if (System.currentTimeMillis() - ParamTooltipController.lastMoveTime(owner) > 800L) {
            // The flag is set before the null checks, so it stays true even when the method
            // returns early.
            ParamTooltipController.setVisibleFlag(owner, true)

            if (ParamTooltipController.mouseEvent(owner) == null) return

            val event = ParamTooltipController.mouseEvent(owner)!!
            // No parameter under the pointer means no change to the window.
            val param = ParamTooltipController.findParamAt(owner, event, false) ?: return

            val label = ParamTooltipController.label(owner)

            // The leading space pads the text. A text of just " " means an empty name, and the
            // check below treats that as nothing to show.
            label.setText(" " + param.parameterName)
            val textWidth = Toolkit.getDefaultToolkit()
                .getFontMetrics(label.getFont().jFont)
                .stringWidth(label.getText())

            val baseX = owner.paletteView.offsetX

            // The tooltip shows only if the name is non-empty and the pointer is left of baseX
            // plus the label offset. It also needs the tooltip unlocked, hover enabled and the
            // pointer over the palette. Otherwise it is hidden.
            if (!label.getText().equals(" ") &&
                ParamTooltipController.mouseEvent(owner)!!.x <
                baseX + ParamTooltipController.labelOffsetX(owner) &&
                !ParamTooltipController.isLocked(owner) &&
                ParamTooltipController.isHoverEnabled(owner) &&
                ParamTooltipController.isOverPalette(owner)
            ) {
                val point = param.mainWidget.locationOnScreen

                owner.tooltipWindow.setLocation(
                    CPoint(
                        point!!.x + baseX + ParamTooltipController.dialogOffsetX(owner),
                        point.y + ParamTooltipController.dialogOffsetY(owner)
                    )
                )

                // Width is the measured text width plus fixed padding; height is a fixed value
                // from the owner.
                owner.tooltipWindow.jDialog.setSize(
                    Dimension(
                        textWidth + ParamTooltipController.dialogPaddingX(owner),
                        ParamTooltipController.dialogHeight(owner)
                    )
                )

                owner.tooltipWindow.show()
            } else {
                owner.tooltipWindow.hide()
            }
        }
    }
}
