package com.telvifen.ui.control

import com.telvifen.ui.event.ActionEventWrapper

/**
 * ダイアログを開くボタン. Its text ends in "..." ([DialogText.translate]), also when set later.
 */
open class CDlgButton(text: String, f: ((ActionEventWrapper) -> Unit)? = null) :
    CButton(DialogText.translate(text), null, f) {

    override var text: String
        get() = super.text
        set(v) {
            // Each text set later goes through translate, just like the text given to the
            // constructor.
            super.text = DialogText.translate(v)
        }

    override fun toString(): String = "CDlgButton( text='$text' ) "
}
