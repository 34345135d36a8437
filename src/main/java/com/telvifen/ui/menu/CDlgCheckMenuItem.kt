/*
 * Check menu item whose label goes through DialogText.translate both at construction and on each
 * assignment, so reading text yields the translated label.
 */
package com.telvifen.ui.menu

import com.telvifen.ui.control.DialogText
import com.telvifen.ui.event.ActionEventWrapper

/**
 * 辞書変換対応したチェックメニューアイテム
 */
class CDlgCheckMenuItem(text: String, f: ((ActionEventWrapper) -> Unit)? = null) : CCheckMenuItem(text, f) {

    init {
        jCheckMenuItem.text =DialogText.translate(text)
    }


    override var text: String
        get() = jCheckMenuItem.text
        set(text) {
            jCheckMenuItem.text = DialogText.translate(text)
        }
}
