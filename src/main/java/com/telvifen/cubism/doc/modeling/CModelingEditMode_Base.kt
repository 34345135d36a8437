package com.telvifen.cubism.doc.modeling

import com.telvifen.cubism.doc.ACEditMode
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.doc.ToolGroupType
import com.telvifen.inspector.HideInInspector
import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import com.telvifen.undo.CUndoManager
import com.telvifen.undo.GroupUndo
import jp.lanlanex.ui.event.UiEvent

/**
 * Base of the edit modes of a [CModelingDocument] (the modeling mode, the mesh editor, the texture
 * editor). Each mode keeps its own undo history; a confirmed edit marks the document as changed.
 */
abstract class CModelingEditMode_Base(
    completePack: CECompletePack,
    override val doc: CModelingDocument
) : ACEditMode(completePack, doc), ICTreeAccessible {

    /**
     * The undo limit is read from the settings once, when the mode is built.
     */
    @HideInInspector
    override val undoManager: CUndoManager = CUndoManager(AppSetting.tool.maxUndo)

    override var lastSelectedToolGroupType: ToolGroupType = ToolGroupType.TOOL_GROUP_ARROW

    /**
     * The model instance edited now: the instance of the document's model that the current view
     * shows (null before a view has made one).
     */
    @get:JvmName("currentModel_")
    val currentModel: CModel?
        get() = doc.modelSource.currentInstance

    fun getCurrentModel(): CModel? = currentModel

    /**
     * The undo history edits are recorded into, as a property ([getLinkedUndoManager]).
     */
    @get:JvmName("linkedUndoManager_")
    @HideInInspector
    val linkedUndoManager: CUndoManager
        get() = getLinkedUndoManager()

    /**
     * Only a recorded edit marks the document as changed. A cancelled or empty edit leaves
     * lastModifiedTime alone.
     */
    override fun endEdit(cancel: Boolean, updateFunc: ((UiEvent) -> Unit)?): Boolean {
        val recorded = super.endEdit(cancel, updateFunc)
        if (recorded) updateLastModifiedTime()
        return recorded
    }

    /**
     * Keeps the parameter values of the edited model with the edit, so that undo and redo bring
     * back the pose the edit was made in.
     */
    override fun captureOptionalState(undo: GroupUndo, capturedData: HashMap<Any?, Any>) {
        // With no model instance nothing is captured, and the restore then finds no values.
        val model = currentModel ?: return
        val values = HashMap<Any, Any>()
        model.saveParameters(values)
        capturedData[PARAMETER_VALUES] = values
    }

    override fun restoreOptionalState(evt: UiEvent, undo: GroupUndo, data: HashMap<Any?, Any>) {
        val model = currentModel ?: return
        @Suppress("UNCHECKED_CAST")
        val values = data[PARAMETER_VALUES] as? Map<Any, Any> ?: return
        model.loadParameters(values)
    }

    override fun toString(): String = "$editModeName (${doc.modelName})"

    companion object {
        /** Key of the parameter values in the optional states of an edit. */
        private const val PARAMETER_VALUES = "CModelingEditMode.parameterValues"
    }
}
