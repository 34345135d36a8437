@file:JvmName("Lang")

package app.text

/**
 * The message of [text] in the current language: a message key ("CUB3-0037") is looked up, any
 * other text comes back as it is.
 */
fun lang(text: String): String = Messages.get(text)

/**
 * メッセージキーを現在の言語の文字列に解決する (キーでない文字列はそのまま返す)
 */
fun lang(text: String): String = Messages[text]
