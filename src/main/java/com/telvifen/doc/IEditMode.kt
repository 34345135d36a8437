package com.telvifen.doc

import com.telvifen.doc.selection.ISelector
import com.telvifen.undo.CUndoManager
import com.telvifen.undo.GroupUndo
import com.telvifen.util.log.AppLogger
import jp.lanlanex.ui.event.UiEvent
import app.text.Messages

/**
 * Contract for an edit mode: edit bracketing, undo, selection and clipboard-style actions; the
 * action methods only log unless overridden.
 */
interface IEditMode {
    val editModeName: String
    val undoManager: CUndoManager

    /**
     * Defaults to this mode's own undo manager; override to route undo into another manager.
     */
    fun getLinkedUndoManager(): CUndoManager = undoManager
    val selector: ISelector

    fun isEditing(): Boolean
    /**
     * Opens a grouped undo; each call is expected to be closed by a matching endEdit.
     */
    fun beginEdit(editName: String = "Untitled Edit"): GroupUndo

    /**
     * Pass cancel = true to abandon the open edit; updateFunc, when given, is handed a UiEvent.
     */
    fun endEdit(
        cancel: Boolean = false,
        updateFunc: ((UiEvent) -> Unit)? = null
    ): Boolean

    /**
     * Ends the open edit without cancelling it; [callback] (or, when that is null, the views' refresh
     * [deformerTreeModelsGetter]) is handed to [endEdit] as its update function.
     */
    fun endEditDefault(
        callback: ((UiEvent) -> Unit)? = null,
        deformerTreeModelsGetter: ((UiEvent) -> Unit)? = null
    ): Boolean = endEdit(false, callback ?: deformerTreeModelsGetter)

    var lastSelectedToolGroupType: ToolGroupType

    /**
     * Default body only logs a request to override, so an unimplemented action does nothing
     * visible.
     */
    fun copyOrCut(isCut: Boolean) =
        AppLogger.info(Messages.instance.identity("オーバーライドして下さい"))

    fun paste() = AppLogger.info(Messages.instance.identity("オーバーライドして下さい"))
    fun delete() = AppLogger.info(Messages.instance.identity("オーバーライドして下さい"))
    fun escape() = AppLogger.info(Messages.instance.identity("オーバーライドして下さい"))
    fun selectAll() = AppLogger.info(Messages.instance.identity("オーバーライドして下さい"))

    fun deselectInvisibleAndLockObjects() =
        AppLogger.info(Messages.instance.identity("オーバーライドして下さい"))


    companion object {
        /**
         * The edit mode of the animation workspace apart from any scene. Animation edits in this
         * editor always run in a scene document's own edit mode, so there is none.
         */
        fun animationEditMode(): IEditMode? = null

        // Placeholder edit mode; everything except the tool group type is unsupported.
        val DEFAULT: IEditMode = object : IEditMode {
            override val editModeName: String
                get() = throw UnsupportedOperationException()

            override val undoManager: CUndoManager
                get() = throw UnsupportedOperationException()

            override val selector: ISelector
                get() = throw UnsupportedOperationException()

            override fun isEditing(): Boolean {
                throw UnsupportedOperationException()
            }

            override fun beginEdit(editName: String): GroupUndo {
                throw UnsupportedOperationException()
            }

            override fun endEdit(
                cancel: Boolean,
                updateFunc: ((UiEvent) -> Unit)?
            ): Boolean {
                throw UnsupportedOperationException()
            }

            // Starts at the arrow tool group.
            override var lastSelectedToolGroupType: ToolGroupType =
                ToolGroupType.TOOL_GROUP_ARROW

            val lastModifiedTimeMs: Long
                get() = throw UnsupportedOperationException()
        }
    }

}
