/*
 * Undoable edit that switches one CPhysicsPreset object between a before and an after snapshot.
 * The constructor keeps the live preset and copies it as the before state, so it has to be created
 * before the preset is changed. The after state is copied only on the first undo, and each later
 * undo or redo writes one snapshot back into the same preset through reflectCopy. Any failure
 * during undo or redo retires the edit and is rethrown as the Swing cannot-undo or cannot-redo
 * exception.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer.physics

import app.text.Messages
import com.telvifen.core.ICopyable
import com.telvifen.cubism.appCtrlImpl.ui.physicsPreset.CPhysicsPreset
import com.telvifen.util.DebugUtil
import jp.lanlanex.ui.undo.EditException
import jp.lanlanex.ui.undo.UndoEditBase
import javax.swing.undo.CannotRedoException
import javax.swing.undo.CannotUndoException

class PhysicsPresetEdit(preset: CPhysicsPreset) : UndoEditBase(Messages.translate("CUB3-1471")) {

    lateinit var preset: CPhysicsPreset
    private var originalPreset: CPhysicsPreset? = null
    private var redoPreset: CPhysicsPreset? = null

    init {
        try {
            this.preset = preset
            // If this copy throws EditException, originalPreset stays null and a later undo fails
            // at the !! and ends in CannotUndoException.
            originalPreset = preset.copy()
        } catch (e: EditException) {
            if (DebugUtil.getDeveloperMode()) {
                e.printStackTrace()
            }
        }
        undone = false
        done = true
    }

    override fun undo() {
        if (!canUndo()) {
            throw CannotUndoException()
        } else {
            try {
                // The after-edit state is copied once, on the first undo, so every redo returns to
                // the state the edit produced and not to a later one.
                if (redoPreset == null) {
                    redoPreset = preset.copy()
                }
                (preset as ICopyable).reflectCopy(originalPreset!!)
                undone = true
                done = false
                fireEditChanged(false)
            } catch (e: Exception) {
                if (!DebugUtil.getDeveloperMode())
                    println("Exception : ${e.message}   @@Undo_physicsPreset\n")
                else
                    e.printStackTrace()
                // The edit is retired with die(), and the caller always gets CannotUndoException
                // whatever the original exception was.
                die()
                throw CannotUndoException()
            }
        }
    }

    override fun redo() {
        if (!canRedo()) {
            throw CannotRedoException()
        } else {
            try {
                // originalPreset is filled in the constructor, so this branch runs only when that
                // copy failed.
                if (originalPreset == null) {
                    originalPreset = preset.copy()
                }
                (preset as ICopyable).reflectCopy(redoPreset!!)
                undone = false
                done = true
                fireEditChanged(false)
            } catch (e: Exception) {
                if (!DebugUtil.getDeveloperMode())
                    println("Exception : ${e.message}   @@Undo_physicsPreset\n")
                else
                    e.printStackTrace()
                die()
                throw CannotRedoException()
            }
        }
    }
}
