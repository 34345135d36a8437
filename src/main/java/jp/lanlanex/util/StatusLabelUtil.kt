package jp.lanlanex.util

import java.awt.Color
import javax.swing.JLabel
import javax.swing.UIManager

/**
 * Shows status texts in labels.
 */
object StatusLabelUtil {
    val instance get() = this

    /** Mode 0: a plain message. */
    const val MODE_NORMAL = 0

    /** Sets the label's text; a [mode] other than [MODE_NORMAL] shows it in red. */
    fun setStatus(label: JLabel, text: String, mode: Int) {
        label.text = text
        // The look and feel colour is read again each time, so a plain message after an error goes
        // back to the normal colour.
        label.foreground = if (mode == MODE_NORMAL) UIManager.getColor("Label.foreground") else Color.RED
    }
}
