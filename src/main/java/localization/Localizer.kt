/*
 * Forwards message keys to Messages.translate, and text meant to stay untranslated to
 * Messages.identity.
 */
package localization

import app.text.Messages

/**
 * メッセージキーの翻訳
 */
object Localizer {
    fun translate(key: String): String = Messages.translate(key)

    fun getText(key: String): String = Messages.translate(key)

    /** 翻訳しない文字列 (ログなど) をそのまま返す */
    fun localize(text: String): String = Messages.identity(text)
}
