@file:JvmName("Lang")

package app.text

/**
 * The message of [text] in the current language: a message key ("CUB3-0037") is looked up, any
 * other text comes back as it is.
 */
fun lang(text: String): String = Messages.get(text)
