/*
 * Provides a read-only "Viewer" edit mode for a game-data document. It always reports that nothing
 * is being edited, and it captures and restores no extra undo state. Reading selector throws
 * UnsupportedOperationException, so callers of this mode must not ask for a selection.
 */
package com.telvifen.cubism.doc.gameData

import com.telvifen.cubism.doc.ACEditMode
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.doc.ToolGroupType
import com.telvifen.doc.selection.ISelector
import com.telvifen.undo.CUndoManager
import com.telvifen.undo.GroupUndo
import com.telvifen.undo.IUndoTypeKey
import jp.lanlanex.ui.event.UiEvent

class CGameDataDocumentEditor
constructor(
        ceCompletePack: CECompletePack
            ,
        override val doc: CGameDataDocument
           ): ACEditMode(ceCompletePack ,doc) {

    override val editModeName = "Viewer"
    override val selector: ISelector
        get() = throw UnsupportedOperationException()

    override val undoManager = CUndoManager(-1)

    override fun captureOptionalState(undo: GroupUndo , capturedData: HashMap<Any?, Any>) {

    }

    override fun restoreOptionalState(evt: UiEvent, undo: GroupUndo, data: HashMap<Any?, Any>) {

    }
    override fun isEditing() = false

    override var lastSelectedToolGroupType = ToolGroupType.TOOL_GROUP_ARROW

    companion object {
        private val EditorGroupUndoType: IUndoTypeKey = object : IUndoTypeKey {}
    }
}
