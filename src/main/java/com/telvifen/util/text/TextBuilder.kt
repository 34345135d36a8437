/*
 * Builds HTML bullet text in stack, a list of chunks. addItem cleans each value with regexes and,
 * inside a list, wraps it in li. increaseLevel and decreaseLevel rewrite the last chunk to open or
 * close ul tags, so levels must be opened before their items are added. toHtml and toFragment
 * first close every open level, then join the chunks.
 */
package com.telvifen.util.text

import app.text.Messages
import com.telvifen.util.log.AppLogger

class TextBuilder {
	private val stack = mutableListOf<String>()

	/**
	 * mapOf keeps insertion order, so newlines become <br> before the second pattern is stripped.
	 */
	private val replacePairLimit = mapOf(
		Regex("\\n") to "<br>",
		Regex(Messages.identity("^[\\s\u3000]*[\u30fb-]?(\\s*)?|<.?html>")) to "",
	)

	private var listDepth = 0

	fun addItem(value: String) {
		val item = replacePairLimit.replace(value)
		stack += item
	}

	fun increaseLevel() {
		// Depth grows only when openItemList changed the last chunk.
		if (openItemList()) {
			listDepth++
		}
	}

	fun decreaseLevel() {
		closeItemList()
		// Extra calls clamp the depth at zero and log a warning. At depth 0, closeItemList
		// appended nothing.
		if (listDepth <= 0) {
			listDepth = 0
			AppLogger.warn(Messages.identity("decreaseItemizationLevelが余分に呼ばれています。"))
		} else {
			listDepth -= 1
		}
	}

	fun closeAll() {
		while (listDepth > 0) {
			decreaseLevel()
		}
	}

	fun toHtml(): String {
		// closeAll leaves the depth at 0, so calling again returns the same text.
		closeAll()
		return buildString {
			append("<html>")
			stack.forEach { chunk -> append(chunk) }
			append("</html>")
		}
	}

	fun toFragment(): String {
		closeAll()
		return buildString {
			stack.forEach { chunk -> append(chunk) }
		}
	}

	private fun openItemList(): Boolean {
		var current = stack.lastOrNull() ?: ""
		current = when (listDepth) {
			0 -> "$current<ul>"
			else -> when (current.endsWith("<ul>")) {
				true -> return false
				else -> current.replace("</li>", "<ul>")
			}
		}

		when (stack.isEmpty()) {
			true -> stack += current
			else -> stack[stack.lastIndex] = current
		}

		return true
	}

	private fun closeItemList() {
		stack.lastOrNull()?.let { chunk ->
			var current = chunk
			// Depth 1 closes the list. Deeper levels also close the li that openItemList left
			// open. An empty stack is left untouched.
			current += when (listDepth) {
				0 -> ""
				1 -> "</ul>"
				else -> "</ul></li>"
			}
			stack[stack.lastIndex] = current
		}
	}

	private fun Map<Regex, String>.replace(target: String): String {
		var current = target
		for ((pattern, replacement) in this) {
			current = current.replace(pattern, replacement)
		}
		if (listDepth != 0) {
			current = "<li>$current</li>"
		}

		return current
	}

	companion object
}
