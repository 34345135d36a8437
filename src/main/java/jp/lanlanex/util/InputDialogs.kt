package jp.lanlanex.util

import java.awt.Component
import javax.swing.JOptionPane

/**
 * Small input dialogs.
 */
object InputDialogs {
    val instance get() = this

    /**
     * Asks for a number between [min] and [max] and returns the text entered, or null when the
     * dialog is cancelled. Without [allowDecimal] only whole numbers are accepted. A refused
     * entry asks again, starting from the text entered.
     *
     * @param messageType the JOptionPane message type of the dialog
     */
    fun showNumberInputDialog(
        parent: Component?, message: String, allowDecimal: Boolean, messageType: Int,
        initialValue: String, min: Int, max: Int,
    ): String? {
        var text = initialValue
        while (true) {
            // A null result means the dialog was cancelled or closed.
            val input = JOptionPane.showInputDialog(parent, message, null, messageType, null, null, text) as String?
                ?: return null
            // The trimmed text is what is returned and what the next prompt shows.
            text = input.trim()
            // Without decimals "2.5" fails toIntOrNull and is refused. The bounds are compared as
            // doubles.
            val value = if (allowDecimal) text.toDoubleOrNull() else text.toIntOrNull()?.toDouble()
            if (value != null && value >= min && value <= max) return text
        }
    }
}
