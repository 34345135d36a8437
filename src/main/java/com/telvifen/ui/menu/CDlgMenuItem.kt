/*
 * Menu item whose text setter stores the DialogText.translate result for the given value, so the
 * getter returns text that is already translated.
 */
package com.telvifen.ui.menu

import com.telvifen.type.CIcon
import com.telvifen.ui.control.DialogText
import com.telvifen.ui.event.ActionEventWrapper

/**
 * 辞書変換対応したメニューアイテム
 */
class CDlgMenuItem(text: String? = null, icon: CIcon? = null, onAction: ((ActionEventWrapper) -> Unit)? = null) :CMenuItem(text,icon,onAction) {
    override var text: String
        get() =super.text
        set(text) {
            super.text = DialogText.translate(text)
        }

}
