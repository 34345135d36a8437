/*
 * Reports every command id as unhandled and ignores all arguments.
 */
package com.telvifen.cubism.appCtrlImpl.commands

import com.telvifen.cubism.CEAppCtrl

/**
 * 何も処理せず常に false を返す。
 */
object NoOpCommand {
    fun execute(ctrl: CEAppCtrl, commandId: String, args: Map<Any, Any>): Boolean {
        return false
    }
}
