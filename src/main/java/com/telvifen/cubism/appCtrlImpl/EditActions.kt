/*
 * Routes escape, delete, clipboard, undo and redo commands from the app controller to an edit
 * mode, then refreshes views through the controller's update manager. While a modeling document is
 * in form-animation modeling edit mode, those commands go to the scene instead. Escape, delete and
 * the clipboard do so only when the timeline is also active. Undo and redo go to the linked scene
 * document whatever the timeline state.
 */
package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.doc.IDocument
import com.telvifen.cubism.doc.animation.CSceneDocument
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import com.telvifen.cubism.appCtrlImpl.ui.copyParamSet.ParamValueClipboard
import com.telvifen.doc.IEditMode

object EditActions {

    /**
     * Set for the duration of escape, so an escape triggered from inside another escape is
     * ignored. It is reset in a finally block, so an exception cannot leave it stuck.
     */
    private var inProgress = false

    /**
     * True only for a modeling document whose current instance's form animation handler reports
     * modeling edit mode while the timeline is active. A non-modeling document or any null link in
     * the chain gives false.
     */
    fun isFormAnimationTimelineActive(document: IDocument?): Boolean {
        val modelingEditMode = (document as? CModelingDocument)?.modelSource?.currentInstance?.formAnimationHandler?.isModelingEditMode() ?: false
        return modelingEditMode && TimelineState.instance.isTimelineActive()
    }

    // フォームアニメーション編集中はシーンの編集モードを優先する
    private fun resolveEditMode(document: IDocument?): IEditMode? {
        // Without a scene edit mode or an active form-animation timeline, this falls back to the
        // document's own edit mode. A null document therefore yields null, and the callers do
        // nothing.
        val sceneEditMode = TimelineState.instance.sceneSource?.document?.sceneEditMode
        if (sceneEditMode != null && isFormAnimationTimelineActive(document)) {
            return sceneEditMode
        }
        return document?.currentEditMode
    }

    fun escape(controller: CEAppCtrl) {
        if (inProgress) {
            return
        }
        inProgress = true
        // 再入防止
        try {
            resolveEditMode(controller.completePack.currentDoc)?.escape()
        } finally {
            inProgress = false
        }
    }

    fun delete(controller: CEAppCtrl) {
        resolveEditMode(controller.completePack.currentDoc)?.delete()
    }

    fun paste(controller: CEAppCtrl, currentDoc: IDocument?) {
        if (currentDoc == null) {
            return
        }

        resolveEditMode(currentDoc)?.paste()
        controller.updateManager.updateInspector()
        // Part and deformer views refresh only for modeling documents. The inspector and canvas
        // refresh for any non-null document, even when no edit mode was resolved.
        if (currentDoc is CModelingDocument) {
            controller.updateManager.updatePart()
            controller.updateManager.updateDeformer()
        }
        controller.updateManager.repaintCanvas()
    }

    fun copy(controller: CEAppCtrl, currentDoc: IDocument?) {
        if (currentDoc == null) {
            return
        }

        // Unlike paste and cut, copy returns before any view refresh when no edit mode is
        // resolved.
        val editMode = resolveEditMode(currentDoc) ?: return
        editMode.copyOrCut(false)
        controller.updateManager.updateInspector()
        if (currentDoc is CModelingDocument) {
            controller.updateManager.updatePart()
            controller.updateManager.updateDeformer()
        }
        controller.updateManager.repaintCanvas()
    }

    fun cut(controller: CEAppCtrl, currentDoc: IDocument?) {
        if (currentDoc == null) {
            return
        }

        resolveEditMode(currentDoc)?.copyOrCut(true)
        controller.updateManager.updateInspector()
        if (currentDoc is CModelingDocument) {
            controller.updateManager.updatePart()
            controller.updateManager.updateDeformer()
        }
        controller.updateManager.repaintCanvas()
    }

    fun redo(controller: CEAppCtrl, currentDoc: IDocument?) {
        val targetDoc = resolveTargetDocument(currentDoc) ?: return

        when (targetDoc) {
            is CModelingDocument -> {
                if (targetDoc.currentEditMode.undoManager.canRedo()) {
                    targetDoc.currentEditMode.undoManager.redo()
                    // After a modeling redo, the model instances are rebuilt and the selection,
                    // part and deformer views refresh. This object is passed as the source of the
                    // selection update.
                    targetDoc.modelSource.updateModelInstances()
                    controller.updateManager.updateSelectionBySelectorSelected(this)
                    controller.updateManager.updatePart()
                    controller.updateManager.updateDeformer()
                }
            }

            is CSceneDocument -> if (targetDoc.currentEditMode.undoManager.canRedo()) {
                targetDoc.currentEditMode.undoManager.redo()
            }

            else -> throw IllegalStateException("Not impl : $targetDoc")
        }

        controller.updateManager.updateInspector()
        controller.updateManager.repaintCanvas()
    }

    fun undo(controller: CEAppCtrl, currentDoc: IDocument?) {
        // The target may be the linked scene document rather than currentDoc. A null target,
        // including a null link, returns without any refresh.
        val targetDoc = resolveTargetDocument(currentDoc) ?: return

        when (targetDoc) {
            is CModelingDocument -> {
                if (targetDoc.currentEditMode.undoManager.canUndo()) {
                    targetDoc.currentEditMode.undoManager.undo()
                    targetDoc.modelSource.updateModelInstances()
                    controller.updateManager.updateSelectionBySelectorSelected(this)
                    controller.updateManager.updatePart()
                    controller.updateManager.updateDeformer()
                }
            }

            is CSceneDocument -> if (targetDoc.currentEditMode.undoManager.canUndo()) {
                targetDoc.currentEditMode.undoManager.undo()
            }

            else -> throw IllegalStateException("Not impl : $targetDoc")
        }

        controller.updateManager.updateInspector()
        controller.updateManager.repaintCanvas()
    }

    /** Whether [undo] has a step to take back in [currentDoc] (a model or a scene). */
    fun canUndo(currentDoc: IDocument?): Boolean = undoManagerOf(currentDoc)?.canUndo() == true

    /** Whether [redo] has a step to make again in [currentDoc] (a model or a scene). */
    fun canRedo(currentDoc: IDocument?): Boolean = undoManagerOf(currentDoc)?.canRedo() == true

    /**
     * Uses the same target as undo and redo, but any other document type yields null. So canUndo
     * and canRedo report false where undo and redo would throw.
     */
    private fun undoManagerOf(currentDoc: IDocument?) = when (val targetDoc = resolveTargetDocument(currentDoc)) {
        is CModelingDocument -> targetDoc.currentEditMode.undoManager
        is CSceneDocument -> targetDoc.currentEditMode.undoManager
        else -> null
    }

    fun resolveTargetDocument(currentDoc: IDocument?): IDocument? {
        currentDoc ?: return null

        if (currentDoc is CModelingDocument) {
            // The redirect depends on modeling edit mode alone, without the timeline check that
            // resolveEditMode adds.
            if (currentDoc.modelSource?.currentInstance?.formAnimationHandler?.isModelingEditMode() == true) {
                return currentDoc.modelSource?.currentInstance?.formAnimationHandler?.linkedSceneDocument
            }
        }

        return currentDoc
    }

    fun copyParamSet(controller: CEAppCtrl, currentDoc: IDocument?) {
        ParamValueClipboard.instance.copyParamValues(controller, currentDoc)
    }

    fun pasteParamSet(controller: CEAppCtrl, currentDoc: IDocument?) {
        ParamValueClipboard.instance.pasteParamValues(controller, currentDoc)
    }

    /**
     * Selection commands use the document's own edit mode directly, with no form-animation
     * redirect.
     */
    fun selectAll(controller: CEAppCtrl, currentDoc: IDocument?) {
        currentDoc?.currentEditMode?.selectAll()
    }

    fun deselectInvisibleAndLocked(controller: CEAppCtrl, currentDoc: IDocument?) {
        currentDoc?.currentEditMode?.deselectInvisibleAndLockObjects()
    }
}
