package com.telvifen.cubism.doc.animation

import app.text.Messages
import com.telvifen.cubism.doc.ACEditMode
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.cubism.view.palette.timeline.Utils.SelectedAttrManager
import com.telvifen.doc.ToolGroupType
import com.telvifen.inspector.HideInInspector
import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import com.telvifen.inspector.inspectorTree.ListTreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.undo.CUndoManager
import com.telvifen.undo.GroupUndo
import jp.lanlanex.ui.event.UiEvent

/**
 * The edit mode of a scene document: the edits of its tracks and keys are recorded in its undo
 * history; the tracks selected in the timeline are in [selector]. With every edit it keeps the
 * current frame of the timeline, which undo and redo bring back.
 */
class CSceneEditMode(completePack: CECompletePack, override val doc: CSceneDocument) :
    ACEditMode(completePack, doc), ICTreeAccessible {

    override val editModeName: String = Messages.identity("Scene")

    @HideInInspector
    override val undoManager: CUndoManager = CUndoManager(AppSetting.tool.maxUndo)

    @HideInInspector
    override val selector: CTrackSelector = CTrackSelector(doc)

    override var lastSelectedToolGroupType: ToolGroupType = ToolGroupType.TOOL_GROUP_ARROW

    override fun captureOptionalState(undo: GroupUndo, capturedData: HashMap<Any?, Any>) {
        // The frame is saved under a key private to this class, so it cannot clash with other
        // captured data.
        capturedData[CURRENT_FRAME_KEY] = doc.sceneSource.timelineInfo.selectionEnd
    }

    override fun restoreOptionalState(evt: UiEvent, undo: GroupUndo, data: HashMap<Any?, Any>) {
        (data[CURRENT_FRAME_KEY] as? Int)?.let { doc.sceneSource.timelineInfo.selectionEnd = it }
        // Nothing is marked when the scene has no root track.
        doc.sceneSource.rootTrack?.setDirty()
    }

    /** Edit > Delete: the keys selected in the timeline are deleted, in one undo step. */
    override fun delete() = SelectedAttrManager.clearSelection()

    /** Escape: the rows and keys selected in the timeline are deselected. */
    override fun escape() = SelectedAttrManager.clearAll()

    @HideInInspector
    override val treeAccess = object : ListTreeAccess(this, editModeName) {
        // Qualified with the class name because the parameter `selector` hides the property of the
        // same name.
        override fun getChildren(selector: TreeSelector): List<Any> = listOf(undoManager, this@CSceneEditMode.selector)
    }

    private companion object {
        const val CURRENT_FRAME_KEY = "CSceneEditMode.currentFrame"
    }
}
