/*
 * Limits typed input to digits and backspace by consuming every other keyTyped event.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer

import java.awt.event.KeyEvent
import java.awt.event.KeyListener

/**
 * テキストフィールドへの入力を数字のみに制約する。
 */
class DigitsOnlyKeyListener : KeyListener {
    override fun keyTyped(e: KeyEvent?) {
        e ?: return

        val charValue = e.keyChar
        // For example, '5' passes through, while 'a' or '-' is consumed.
        if ((charValue !in '0'..'9') && charValue != '\b') {
            // 0-9 or Backspace以外はテキスト入力を無視する
            e.consume()
        }
    }

    override fun keyPressed(e: KeyEvent?) {}

    override fun keyReleased(e: KeyEvent?) {}
}
