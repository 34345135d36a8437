/*
 * Keeps the selected Guids in an observable holder and pushes them to the modeling view.
 * setSelection stores the list, then onSelectionChanged resolves each Guid against the view's
 * model and stores back only those that resolve. It then updates the inspector and canvas and
 * resets the selection-dependent editors. Listeners get the old and new lists from the holder.
 */
package com.telvifen.cubism.view

import com.telvifen.cubism.CEUpdateManager
import com.telvifen.cubism.SelectionEvent
import com.telvifen.cubism.doc.model.deformer.autoYure.AutoYureDeformer
import com.telvifen.cubism.doc.model.extension.rotate3d.EditorHost
import com.telvifen.cubism.doc.model.morphTarget.MorphTargetConstraintEditDialog
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.view.context.CEViewContext_FormAnimationView
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineUtils
import com.telvifen.flags.ReentrancyGuard
import com.telvifen.type.Guid
import com.telvifen.util.DebugUtil
import com.telvifen.util.log.AppLogger

// モデリングビューで選択中の Guid を保持し、インスペクタやキャンバスへ反映する
class SelectionSyncHelper( private val completePack: CECompletePack){
    /**
     * The holder starts from an empty ArrayList, so getSelectedGuids returns an empty list until
     * the first update.
     */
    class SelectedGuidHolder(): ObservableValue2<List<Guid>>(ArrayList())
    private val selectedGuids = SelectedGuidHolder()

    private fun onSelectionChanged(selectionEvent: SelectionEvent, updateInspector: Boolean) {
        ReentrancyGuard.enter()

        if(DebugUtil.DebugFlags.getDebugFunctions())
        {
            AppLogger.info("${selectionEvent.payload}")
            AppLogger.info("selectionChanged!!")
        }

        /**
         * Outside a modeling view or the main modeling edit mode this returns early, so the stored
         * Guids stay as given and no inspector, canvas or editor refresh runs.
         */
        val modelingView = completePack.currentViewContext as? CEViewContext_ModelingView ?: return
        val editMode = modelingView.lastActionPack.editMode as? CModelingEditMode_Main ?: return

        /**
         * Guids the model cannot find are dropped: with [a, b] stored and only a found, list has
         * one entry and [a] is stored back.
         */
        val list = selectedGuids.getValue().mapNotNull { modelingView.model.source.getObject(it) }

        if (list.isNotEmpty()) {
            val guids = list.map { it.guid }

            storeSelection(selectionEvent.payload,guids)

            if(updateInspector){
                completePack.selectionForInspector.setSelections(list)
                completePack.updateInspector()
                completePack.updateManager.repaintCanvas(CEUpdateManager.RepaintMode.FORCE_ASYNC)
            }

            modelingView.lastModelSelection = list.map { it.selection }.toList()
        } else {
            // When nothing resolves, the store is emptied and the inspector is cleared and
            // repainted even when updateInspector is false.
            storeSelection(selectionEvent.payload,arrayListOf())

            completePack.selectionForInspector.clearSelections()
            completePack.updateInspector()
            completePack.updateManager.repaintCanvas(CEUpdateManager.RepaintMode.FORCE_ASYNC)

            modelingView.lastModelSelection = arrayListOf()
        }

        MorphTargetConstraintEditDialog.refresh(editMode)
        EditorHost.reset()
        AutoYureDeformer.reset()

        if(modelingView is CEViewContext_FormAnimationView){
            TimelineUtils.refresh()
        }
    }

    /**
     * 選択変更のリスナを追加する
     */
    fun addSelectionListener(selectionListener: ((Any,List<Guid>,List<Guid>) -> Unit)) {
        // When the holder passes a null source, this helper takes its place, so listeners always
        // receive a non-null source.
        selectedGuids.observers.add { source, old, new -> selectionListener(source ?: this, old, new) }
    }

    /**
     * 選択を保存してから、ビュー側の選択を更新する
     */
    fun setSelection(selector: Any, selection: List<Guid>, updateTable: Boolean, updateCanvas: Boolean) {
        // updateTable becomes the holder's notify flag. updateCanvas is passed as updateInspector,
        // so it controls the inspector update as well as the repaint.
        selectedGuids.update(selector,selection,updateTable)
        onSelectionChanged(SelectionEvent(selector),updateCanvas)
    }

    fun storeSelection(selector: Any, selection: List<Guid>, notify: Boolean = true){
        selectedGuids.update(selector,selection,notify)
    }

    fun getSelectedGuids(): List<Guid> {
        return selectedGuids.getValue()
    }
}
