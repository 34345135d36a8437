/*
 * Holds a single constant string tag, INSPECTOR_UNDO, and nothing else.
 */
package com.telvifen.flags

object InspectorUndoKey {
    val undoTag = "INSPECTOR_UNDO"
}
