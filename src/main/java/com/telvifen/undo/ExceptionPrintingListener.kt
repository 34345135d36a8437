/*
 * Wraps a UiEvent handler so that any Throwable it throws is printed and swallowed instead of
 * reaching the caller.
 */
package com.telvifen.undo

import jp.lanlanex.ui.event.UiEvent

/**
 * 関数呼び出し時の例外を捕捉して出力するラッパー。
 */
class ExceptionPrintingListener(
        private val function: (UiEvent) -> Unit) : (UiEvent) -> Unit {
    override fun invoke(target: UiEvent) {
        try {
            this.function(target)
        } catch (e: Throwable) {
            e.printStackTrace()
        }

    }
}
