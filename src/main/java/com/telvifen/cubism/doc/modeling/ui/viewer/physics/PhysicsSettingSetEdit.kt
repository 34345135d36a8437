/*
 * Undoable edit over a whole CPhysicsSettingsSourceSet that holds the set object itself and swaps
 * its contents between two snapshots. The constructor copies the set as the before state, and the
 * first undo copies it again as the after state. Each undo or redo writes one snapshot into the
 * same set with reflectCopy. Error output here depends on DebugFlags.isDebug() instead of the
 * developer-mode setting, and the constructor prints an EditException's stack trace in every mode.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer.physics

import app.text.Messages
import com.telvifen.cubism.doc.gameData.physics.CPhysicsSettingsSourceSet
import jp.lanlanex.ui.undo.EditException
import jp.lanlanex.ui.undo.UndoEditBase
import jp.lanlanex.util.DebugFlags
import javax.swing.undo.CannotRedoException
import javax.swing.undo.CannotUndoException

class PhysicsSettingSetEdit(sourceSet: CPhysicsSettingsSourceSet) : UndoEditBase(Messages.translate("CUB3-0983")) {

    lateinit var sourceSet: CPhysicsSettingsSourceSet
    private var originalSourceSet: CPhysicsSettingsSourceSet? = null
    private var redoSourceSet: CPhysicsSettingsSourceSet? = null

    init {
        try {
            this.sourceSet = sourceSet
            originalSourceSet = sourceSet.copy() as CPhysicsSettingsSourceSet
        } catch (e: EditException) {
            e.printStackTrace()
        }
        undone = false
        done = true
    }

    override fun undo() {
        if (!canUndo()) {
            throw CannotUndoException()
        } else {
            try {
                // Taken only on the first undo, so every redo goes back to the state right after
                // the edit.
                if (redoSourceSet == null) {
                    redoSourceSet = sourceSet.copy() as CPhysicsSettingsSourceSet
                }
                sourceSet.reflectCopy(originalSourceSet!!)
                undone = true
                done = false
                fireEditChanged(false)
            } catch (e: Exception) {
                if (!DebugFlags.isDebug())
                    println("Exception : ${e.message}   @@Undo_physicsSettingSet")
                else
                    e.printStackTrace()
                // The edit is retired first, and any exception becomes CannotUndoException; the
                // original is printed but not attached.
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
                // Null only when the constructor copy threw, since the constructor fills it
                // otherwise.
                if (originalSourceSet == null) {
                    originalSourceSet = sourceSet.copy() as CPhysicsSettingsSourceSet
                }
                sourceSet.reflectCopy(redoSourceSet!!)
                undone = false
                done = true
                fireEditChanged(false)
            } catch (e: Exception) {
                if (!DebugFlags.isDebug())
                    println("Exception : ${e.message}   @@Undo_physicsSettingSet")
                else
                    e.printStackTrace()
                die()
                throw CannotRedoException()
            }
        }
    }
}
