/*
 * Callback interface that receives an UndoStateEvent through onUndoStateChanged.
 */
package com.telvifen.undo

import java.util.EventListener

public interface UndoStateListener : EventListener {
    fun onUndoStateChanged(e: UndoStateEvent)
}
