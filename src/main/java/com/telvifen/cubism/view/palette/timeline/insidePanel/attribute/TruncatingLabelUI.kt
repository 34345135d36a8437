/*
 * Label UI that lays out only the part of the text before the first '.' when the full text is
 * wider than the available width. The width comes from the view rectangle, less the icon and its
 * gap. The text, shortened or not, then goes to SwingUtilities.layoutCompoundLabel. Null arguments
 * fall back to the base layout.
 */
package com.telvifen.cubism.view.palette.timeline.insidePanel.attribute

import java.awt.FontMetrics
import java.awt.Rectangle

import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.SwingUtilities
import javax.swing.plaf.basic.BasicLabelUI

/**
 * 表示領域に文字列が収まらない場合、最初の'.'より前で文字列を切ってレイアウトするLabelUI
 */
class TruncatingLabelUI : BasicLabelUI() {

    override fun layoutCL(
        label: JLabel?,
        fontMetrics: FontMetrics?,
        text: String?,
        icon: Icon?,
        viewR: Rectangle?,
        iconR: Rectangle?,
        textR: Rectangle?,
    ): String {
        var _text: String


        if (label != null && fontMetrics != null && text != null && viewR != null && textR != null) {

            //表示領域の幅を求め、アイコンを持っているとさらにアイコンの幅と文字列との間隔も減算を行う
            var areaWidth = viewR.width - viewR.x - if (icon != null) (icon.iconWidth + label.iconTextGap) else 0
            val textWidth = fontMetrics.stringWidth(text)


            _text = text

            //widthが超えている場合
            if (textWidth > areaWidth) {
                val titleEndIndex = text.indexOf('.')

                // Requiring an index above 1 means at least two characters must precede the dot.
                // Text like "a.b", or text with no dot, is kept whole and left to
                // layoutCompoundLabel's own clipping.
                if (titleEndIndex > 1) _text = text.substring(0, titleEndIndex)
            }

            _text = SwingUtilities.layoutCompoundLabel(
                label as JComponent, fontMetrics, _text, icon,
                label.verticalAlignment, label.horizontalAlignment,
                label.verticalTextPosition, label.horizontalTextPosition,
                viewR, iconR, textR, label.iconTextGap
            )
        } else {
            // Any null argument uses BasicLabelUI's standard layout without truncation.
            _text = super.layoutCL(label, fontMetrics, text, icon, viewR, iconR, textR)
        }

        return _text
    }

}
