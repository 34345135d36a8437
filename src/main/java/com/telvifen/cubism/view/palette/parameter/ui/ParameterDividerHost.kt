/*
 * Gives parameter rows a width hook and a factory for a narrow divider strip painted with two
 * dots. Pressing records the listener's selectedIndex and the pointer's x in the widget's
 * coordinates; each drag step shifts that value by the horizontal distance and notifies the
 * listener; releasing clears both anchors.
 */
package com.telvifen.cubism.view.palette.parameter.ui

import com.telvifen.type.CColor
import com.telvifen.type.CCursor
import com.telvifen.type.CInsets
import com.telvifen.ui.CWidget
import com.telvifen.ui.FlatLaF.ColorUtils
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CSplitPane
import com.telvifen.ui.control.CCustomPaintComponent
import java.awt.Point
import javax.swing.SwingUtilities

/**
 * パラメータ行の仕切り（ドット描画と幅調整ドラッグ）を生成するインタフェース
 */
interface ParameterDividerHost {

    /**
     * 幅合わせの通知口
     */
    fun setNameLabelSize(width: Int)

    companion object DividerFactory {

        private val dotColor: CColor
        val dividerWidth: Int
        init {
            // Uses the theme's divider-dot colour, or the look-and-feel fallback when the key is
            // not found.
            dotColor = CColor(ColorUtils.findColor("CubismCommon.parameterDividerDot") ?: ColorUtils.fallbackColor())
            // Four pixels wider than the split pane divider, matching the strip's 4-pixel padding
            // added around it.
            dividerWidth = CSplitPane.dividerWidth + 4
        }

        fun createDivider(
            widget: CWidget,
            listener: ParameterSelectionListener?
        ) = CHBox().apply {
            padding = CInsets(0, 0, 0, 4)
            isOpaque = false
            border = null

            val divider = CCustomPaintComponent().apply {
                isOpaque = false
                prefWidth = CSplitPane.dividerWidth
                cursor = CCursor.horizontalResize()
                // Paints two 1x1 dots one pixel left of centre, 2 px above and below it; e.g. a
                // 6x20 divider paints at (2,8) and (2,12).
                onRepaint = { painter ->
                    val centerX = width / 2
                    val centerY = height / 2
                    painter.setAntialiasText(false)
                    painter.setColor(dotColor)
                    painter.fillRect(centerX - 1, centerY - 2, 1, 1)
                    painter.fillRect(centerX - 1, centerY + 2, 1, 1)
                }
            }

            // ドラッグに合わせて幅変更に伴うコントローラへ通知
            var startValue: Int? = null
            var startX: Int? = null
            divider.onMousePressed = { gesture ->
                if (listener != null) {
                    startValue = listener.selectedIndex
                    // Measured in the widget's coordinates rather than the divider's, so the
                    // anchor does not depend on where the divider sits.
                    startX = SwingUtilities.convertPoint(
                        divider.jComponent,
                        Point(gesture.localX, gesture.localY),
                        widget.jComponent
                    ).x
                }
            }
            divider.onMouseDragged = { gesture ->
                if (listener != null) {
                    val lastValue = startValue
                    val lastX = startX
                    if (lastValue != null && lastX != null) {
                        val currentX = SwingUtilities.convertPoint(
                            divider.jComponent,
                            Point(gesture.localX, gesture.localY),
                            widget.jComponent
                        ).x

                        // Both anchors advance to the current point, so each event applies only
                        // the increment; e.g. start 120 at x 50, dragging to 53 notifies 123, then
                        // to 51 notifies 121.
                        val diffX = currentX - lastX
                        if (diffX != 0) {
                            startValue = lastValue + diffX
                            startX = currentX
                            listener?.notifySelection(lastValue + diffX, true)
                        }
                    }
                }
            }
            // With the anchors cleared, drag events without a new press do nothing.
            divider.onMouseReleased = {
                startValue = null
                startX = null
            }

            +divider
        }

        val instance get() = this

        /** Same as [createDivider]. */
        fun factory(widget: CWidget, listener: ParameterSelectionListener?) = createDivider(widget, listener)
    }
}
