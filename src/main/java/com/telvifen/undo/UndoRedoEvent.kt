/*
 * AWT event that records whether the step was an undo or a redo.
 */
package com.telvifen.undo

import java.awt.AWTEvent

class UndoRedoEvent(source: Any, private val isUndo: Boolean) : AWTEvent(source, 2000)
