/*
 * Undoable edit for one CPhysicsSettingsSource that keeps only its guid and looks the source up in
 * the set on every undo or redo. The edit therefore acts on whatever source the set holds under
 * that guid at that moment. The source is copied at construction as the before state and copied
 * again on the first undo as the after state. Each undo or redo writes one of these snapshots into
 * the current source through reflectCopy. A missing guid or any other failure retires the edit and
 * throws the Swing cannot-undo or cannot-redo exception.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer.physics

import app.text.Messages
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.gameData.physics.CPhysicsSettingsSource
import com.telvifen.cubism.doc.gameData.physics.CPhysicsSettingsSourceSet
import com.telvifen.type.CPhysicsSettingsGuid
import com.telvifen.util.DebugUtil
import jp.lanlanex.ui.undo.EditException
import jp.lanlanex.ui.undo.UndoEditBase
import javax.swing.undo.CannotRedoException
import javax.swing.undo.CannotUndoException

class PhysicsSettingEdit(source: CPhysicsSettingsSource, sourceSet: CPhysicsSettingsSourceSet) : UndoEditBase(Messages.translate("CUB3-0823")) {

    lateinit var sourceSet: CPhysicsSettingsSourceSet
    lateinit var guid: CPhysicsSettingsGuid
    private var originalSource: CPhysicsSettingsSource? = null
    private var redoSource: CPhysicsSettingsSource? = null

    init {
        try {
            this.sourceSet = sourceSet
            // Only the guid is stored, not the source object itself, so each later lookup goes
            // through sourceSet.
            guid = source.guid
            originalSource = source.copy() as CPhysicsSettingsSource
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
                // If the guid is no longer in the set, this CannotUndoException is caught by the
                // handler below, so the edit is still retired with die() before the exception is
                // rethrown.
                val source = sourceSet[guid] ?: throw CannotUndoException()
                if (redoSource == null) {
                    // The after-edit snapshot is taken from the source found by the lookup, and
                    // only the first time the edit is undone.
                    redoSource = source.copy() as CPhysicsSettingsSource
                }
                (source as ICopyable).reflectCopy(originalSource!!)
                undone = true
                done = false
                fireEditChanged(false)
            } catch (e: Exception) {
                if (!DebugUtil.getDeveloperMode())
                    println("Exception : ${e.message}   @@Undo_physicsSetting\n")
                else
                    e.printStackTrace()
                // die() runs before the rethrow, and the original exception is only printed, not
                // attached.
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
                // A missing guid takes the same path as in undo: the exception is caught, the edit
                // dies and CannotRedoException is thrown again.
                val source = sourceSet[guid] ?: throw CannotRedoException()
                // This is null only if the copy in the constructor failed.
                if (originalSource == null) {
                    originalSource = source.copy() as CPhysicsSettingsSource
                }
                (source as ICopyable).reflectCopy(redoSource!!)
                undone = false
                done = true
                fireEditChanged(false)
            } catch (e: Exception) {
                if (!DebugUtil.getDeveloperMode())
                    println("Exception : ${e.message}   @@Undo_physicsSetting\n")
                else
                    e.printStackTrace()
                die()
                throw CannotRedoException()
            }
        }
    }
}
