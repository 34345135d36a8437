package com.telvifen.ui.control

object DialogText {
    val instance get() = this
    fun addEllipsis(path: String): String {
        return "$path..."
    }

    fun removeEllipsis(str: String): String {
        // Always drops the last three characters, so check hasEllipsis first.
        return str.dropLast(3)
    }

    fun hasEllipsis(str: String): Boolean {
        return str.endsWith("...")
    }

    /**
     * Text of an item that opens a dialog: ends in "..." once, however often it is applied.
     */
    fun withEllipsis(text: String): String = if (hasEllipsis(text)) text else addEllipsis(text)

    fun translate(text: String): String = withEllipsis(text)

    fun localize(text: String): String = withEllipsis(text)

    fun format(text: String): String = withEllipsis(text)
}
