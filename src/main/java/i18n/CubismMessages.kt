/*
 * Looks up editor message texts by key through the shared message translator.
 */
package i18n

import app.text.Messages

/**
 * エディタのメッセージの取得
 */
object CubismMessages {
    fun get(key: String): String = Messages.translate(key)
}
