/*
 * Draws the parameter's range as a horizontal bar between labels of its minimum and maximum. On
 * every repaint it marks each key that the keyform list's fields hold at that moment, so edits in
 * the list show up whenever the dialog repaints. setOptionEnabled switches the value labels under
 * the marks on or off.
 */
package com.telvifen.cubism.view.palette.parameter.ui

import com.telvifen.cubism.doc.model.param.CParameterSource
import com.telvifen.cubism.view.palette.parameter.dialog.KeyformBindingDialog
import com.telvifen.type.CColor
import com.telvifen.type.CInsets
import com.telvifen.ui.CPainter
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.layout.FillPolicy
import com.telvifen.ui.control.CCustomPaintComponent
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.FlatLaF.FlatLaFCommon

/**
 * The range of [parameter] as a bar, with a mark at each key of the keyform list of [dialog]. The
 * option (on by default) shows the key values under the marks.
 */
class KeyformSliderPanel(private val parameter: CParameterSource, private val dialog: KeyformBindingDialog) {

    val canvas = CCustomPaintComponent()

    val box = CHBox()

    private var optionEnabled = true

    /**
     * Inset in pixels on each side of the canvas where the bar starts and ends.
     */
    private val left = 16

    init {
        box.padding = CInsets(0, 10, 0, 10)
        box.setPrefHeight(48)
        canvas.setOnRepaint { p -> paint(p) }
        box.add(CLabel(format(parameter.minValue)))
        box.add(canvas)
        box.setHgrow(canvas, FillPolicy.ALWAYS)
        box.add(CLabel(format(parameter.maxValue)))
    }

    fun setOptionEnabled(enabled: Boolean) {
        optionEnabled = enabled
        canvas.repaint()
    }

    private fun format(v: Float): String = String.format("%.2f", v)

    private fun paint(p: CPainter) {
        // The width is kept at least 1 and a zero range becomes 1, so the mapping never divides by
        // zero. For example, with min -1, max 1 and a canvas 232 wide, width is 200 and key 0 maps
        // to x = 16 + (1 * 200 / 2) = 116.
        val width = maxOf(canvas.width - 2 * left, 1)
        val range = (parameter.maxValue - parameter.minValue).takeIf { it != 0f } ?: 1f
        fun xOf(v: Float) = left + ((v - parameter.minValue) * width / range).toInt()
        val cy = canvas.height / 3
        p.setAntialias(true)
        p.setColor(ParameterItem.lineColor())
        p.drawLine(left, cy, left + width, cy)
        p.setColor(CColor(FlatLaFCommon.theme.accent()))
        // Reads the fields live, so an unparsable field gets no mark until it holds a number
        // again.
        for (key in dialog.list.keyValues()) {
            val x = xOf(key)
            p.fillRect(x - 2, cy - 5, 4, 10)
            // The label starts 12 px left of the mark and 20 px below the bar.
            if (optionEnabled) p.drawString(format(key), (x - 12).toFloat(), (cy + 20).toFloat())
        }
    }
}
