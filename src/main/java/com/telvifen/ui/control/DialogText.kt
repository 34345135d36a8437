package com.telvifen.ui.control

object DialogText {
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
}
