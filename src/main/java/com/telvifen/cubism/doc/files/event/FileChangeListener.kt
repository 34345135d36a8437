/*
 * Listener interface whose single callback receives a FileChangeEvent.
 */
package com.telvifen.cubism.doc.files.event

interface FileChangeListener {
    fun onFileChanged(event: FileChangeEvent)
}
