/*
 * AWT event tagged with an UndoEventType, using the same event id as UndoRedoEvent.
 */
package com.telvifen.undo

import java.awt.AWTEvent

class UndoStateEvent(source: Any, private val kind: UndoEventType) : AWTEvent(source, 2000)
