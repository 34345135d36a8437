/*
 * Adds an extension to a parameter-controllable source as an undoable step. The nested undoable
 * performs an add or a remove depending on isAdd. Redo applies that direction and undo applies the
 * opposite one. Flags are flipped after each step, so only one of undo or redo is allowed at a
 * time.
 */
package com.telvifen.cubism.doc.modeling.editor

import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.extension.ACExtension
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Base
import com.telvifen.undo.ACSimpleUndoable
import com.telvifen.undo.ACUndoable

class Editor_Extension(
    private val editor: CModelingEditMode_Base
) {

    /**
     * The returned undoable has already been applied, because redo runs here before it is
     * returned.
     */
    fun addExtensionUndoable(source: ACParameterControllableSource?, extension: ACExtension?, insertIndex: Int = -1): ACUndoable {
        val undoable = Undo_AddOrRemoveExtension(source, extension, insertIndex, true)
        // redo checks canRedo first, so the flag must be set before calling it or the check would
        // throw.
        undoable.set_redoable(true)
        undoable.redo()
        return undoable
    }

    class Undo_AddOrRemoveExtension(
        var artMeshSource: ACParameterControllableSource?,
        var extension: ACExtension?,
        var insertIndex: Int,
        var isAdd: Boolean
    ) : ACSimpleUndoable((if (isAdd) "Add" else "Remove") + "Extension") {

        /**
         * For a remove undoable, redo removes the extension and undo adds it back.
         */
        override fun redo() {
            check(canRedo) { "not redoable" }

            if (isAdd) {
                add()
            } else {
                remove()
            }

            // After a redo only undo is allowed, and undo reverses this.
            set_undoable(true)
            set_redoable(false)

            // The argument is false on the redo path and true on the undo path.
            fireUndoRedoEvent(false)
        }

        override fun undo() {
            check(canUndo) { "not undoable" }

            if (isAdd) {
                remove()
            } else {
                add()
            }

            set_undoable(false)
            set_redoable(true)

            fireUndoRedoEvent(true)
        }

        private fun add() {
            artMeshSource!!.addExtension(extension!!, insertIndex)
        }

        private fun remove() {
            // Search for the index to add back
            val extensions = artMeshSource!!.extensions
            // The current position is recorded so that a later add reinserts at the same place.
            // For example, an extension found at index 2 is removed and then restored at index 2.
            insertIndex = extensions.indexOf(extension!!)

            // Throw exception if not found
            if (insertIndex < 0) {
                throw IllegalStateException(
                    "Failed to remove . not the member of static components : " + extension + " / owner : " + artMeshSource
                )
            }

            // Remove extension
            artMeshSource!!.removeExtensionAt(insertIndex)
        }

        /**
         * Once the references are cleared, any further add or remove fails on the non-null
         * assertions.
         */
        override fun die() {
            set_undoable(false)
            set_redoable(false)

            artMeshSource = null
            extension = null
        }

        /**
         * Null source or extension fails immediately at construction instead of on the first redo.
         */
        init {
            artMeshSource!!
            extension!!
        }
    }

}
