package core

import app.text.Messages

/**
 * 共通メッセージ (CORE-xxxx) の取得
 */
object CoreMessages {
    /**
     * Same lookup as Translator and CubismMessages; the key's prefix is not checked.
     */
    fun getString(key: String): String = Messages.translate(key)
}
