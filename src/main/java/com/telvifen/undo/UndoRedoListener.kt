/*
 * Callback interface that receives an UndoRedoEvent through onUndoRedo.
 */
package com.telvifen.undo

import java.util.EventListener

public interface UndoRedoListener : EventListener {
    fun onUndoRedo(e: UndoRedoEvent)
}
