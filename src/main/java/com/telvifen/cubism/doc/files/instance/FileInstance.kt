/*
 * Tracks one file with at most one exclusive editor and a set of listeners for a loaded data type.
 * Registration calls onFileLoaded with this before adding and with null before removing.
 * startEditing rejects a second, different editor until clearEditor runs. changeFile swaps the
 * file and can notify listeners, and subclasses supply loading and closing.
 */
package com.telvifen.cubism.doc.files.instance

import com.telvifen.cubism.doc.files.ExtendedFileLoadListener
import com.telvifen.cubism.doc.files.FileLoadListener
import com.telvifen.cubism.doc.files.event.FileChangeEvent
import com.telvifen.serialize.NotSerializableClass
import java.io.File

@NotSerializableClass
abstract class FileInstance<LoadDataType> {
    var file: File? = null
    var editor: FileLoadListener<LoadDataType>? = null
        private set

    val isEditing: Boolean
        get() = editor != null


    /**
     * A HashSet ignores duplicate listeners, though addListener still calls onFileLoaded again for
     * one.
     */
    private val listeners = HashSet<ExtendedFileLoadListener<LoadDataType>>()

    val allListeners: List<ExtendedFileLoadListener<LoadDataType>>
        get() = listeners.toList()


    fun changeFile(newFile: File, notify: Boolean) {
        val previousFile = file
        file = newFile

        if (notify) {
            // previousFile is null when no file was set before.
            notifyFileChanged(FileChangeEvent(previousFile, newFile))
        }
    }

    fun addListener(listener: ExtendedFileLoadListener<LoadDataType>) {
        listener.onFileLoaded(this)
        listeners.add(listener)
    }

    fun removeListener(listener: ExtendedFileLoadListener<LoadDataType>) {
        listener.onFileLoaded(null)
        listeners.remove(listener)
    }

    fun startEditing(editor: FileLoadListener<LoadDataType>) {
        // Re-registering the current editor returns without calling onFileLoaded again.
        if (editor == this.editor) {
            return
        }

        if (this.editor != null) {
            throw IllegalStateException("already editing by another Document : " + editor + " / " + this.editor)
        }

        // If onFileLoaded throws, the editor is left unrecorded.
        editor.onFileLoaded(this)
        this.editor = editor
    }

    fun clearEditor() {
        // The released editor receives no callback.
        editor = null
    }

    protected fun notifyFileChanged(event: FileChangeEvent) {
        for (listener in allListeners) {
            listener.onFileChanged(event)
        }
    }

    abstract fun loadFile(file: File)

    abstract fun close(showError: Boolean): Boolean
}
