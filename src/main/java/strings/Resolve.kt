package strings

import app.text.Messages

/**
 * Text of the message key [key], as [Messages] translates it.
 */
fun resolve(key: String): String = Messages.translate(key)
