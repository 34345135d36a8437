/*
 * Translates message keys to texts through the shared message lookup.
 */
package i18n

import app.text.Messages

/**
 * メッセージキーの翻訳
 */
object Translator {
    fun translate(key: String): String = Messages.translate(key)
}
