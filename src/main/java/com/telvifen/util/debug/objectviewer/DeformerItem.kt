package com.telvifen.util.debug.objectviewer

/**
 * An object viewer value that points at another entry by its path ("a/b[2]/c"): a single click on
 * it reloads the tree and selects that path.
 */
class DeformerItem(private val path: String) {
    fun getPath(): String = path

    /**
     * Returns the path, which the object viewer shows as the value's text.
     */
    override fun toString(): String = path
}
