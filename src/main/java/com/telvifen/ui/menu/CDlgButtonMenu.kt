/*
 * Button menu whose label goes through DialogText.translate at construction and on every set, so
 * the getter returns the translated label.
 */
package com.telvifen.ui.menu

import com.telvifen.ui.control.DialogText

/**
 * 辞書変換対応したボタンメニュー
 */
class CDlgButtonMenu(text:String) : CButtonMenu(text) {

    init {
        this.button.text = DialogText.translate(this.button.text)
    }

    var text: String
        get() = this.button.text
        set(text) {
            this.button.text = DialogText.translate(text)
        }
}
