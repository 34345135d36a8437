/*
 * Passes log text that is not translated through Messages.identity.
 */
package text

import app.text.Messages

/**
 * ログに出す翻訳しない文字列
 */
object LogText {
    fun of(text: String): String = Messages.identity(text)
}
