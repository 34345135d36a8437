/*
 * Holds the complete pack and a Log button for the log tab; printUpdate prints a debug line.
 */
package com.telvifen.cubism.view.palette.log

import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.ui.control.CButton

/**
 * ログView・タブのViewModelです。
 * @param completePack 包括インターフェイス
 */
class LogViewModel(val completePack: CECompletePack) {
    val logButton = CButton("Log")

    fun printUpdate() {
        println("update Log")
    }
}
