/*
 * A confirmation condition for dialogs that returns true on every call.
 */
package com.telvifen.cubism.appCtrlImpl

/**
 * ダイアログの確定条件: 常に確定できる。
 */
object AlwaysTrueHandler : () -> Boolean {
    val instance get() = this

    override fun invoke(): Boolean = true
}
