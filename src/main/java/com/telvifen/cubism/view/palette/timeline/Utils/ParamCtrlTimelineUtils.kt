/*
 * Provides the parameter-control timeline operations: resetting track sources and refreshing their
 * scene, selecting markers across tracks, and expanding the folder rows that contain given
 * markers. The functions share no state of their own. They read and update the current timeline
 * through TimelineState, the scene's edit-mode selector and the inspector pack. In selectMarkers
 * the order matters: the selection is cleared first, then each track's refs are added, and only
 * then are the row panels, the inspector and the listeners updated.
 */
package com.telvifen.cubism.view.palette.timeline.Utils

import com.telvifen.cubism.doc.animation.CSceneInstance
import com.telvifen.cubism.doc.animation.paramCtrl.ParamCtrlRef
import com.telvifen.cubism.doc.animation.paramCtrl.ParamCtrlSelectRef
import com.telvifen.cubism.doc.animation.paramCtrl.paramCtrlMarker.AParamCtrlMarkerSource
import com.telvifen.cubism.doc.animation.paramCtrl.paramCtrlPoint.ArtMeshParamCtrlPoint
import com.telvifen.cubism.doc.animation.paramCtrl.scene.IParamCtrlTrackSourceProvider
import com.telvifen.cubism.doc.animation.paramCtrl.track.IParamCtrlSupportedTrackSource
import com.telvifen.cubism.doc.animation.paramCtrl.track.ParamCtrlTrackInstance
import com.telvifen.cubism.doc.animation.ui.AnimationUiNotifier
import com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.foldable.ParamCtrlGroupFolderRowEditPanel
import com.telvifen.cubism.view.palette.tool.toolMode.paramCtrl.ParamCtrlPointToolMode
import com.telvifen.type.CTrackGuid

object ParamCtrlTimelineUtils {

    /**
     * Resets every source in the list. Only the first element's scene source is then refreshed and
     * notified. An empty list, or a first element with no track or scene source, returns right
     * after the resets.
     */
    fun resetTrackSources(list: List<IParamCtrlSupportedTrackSource>) {
        list.forEach {
            it.resetAttrParamCtrlGroup()
        }
        // 更新
        val trackGuid = list.firstOrNull() ?: return
        val paramCtrlSource = trackGuid.trackSource?.sceneSource ?: return
        // リフレッシュ
        paramCtrlSource.paramCtrlCalculationOrderSet.refresh(paramCtrlSource as IParamCtrlTrackSourceProvider)
        AnimationUiNotifier.notifySceneSourceChanged(paramCtrlSource)
        val activeSc = TimelineState.currentSceneInstance() ?: return
        TimelineState.sceneInstanceUpdater().update(activeSc, true)
    }

    /**
     * Markers are grouped by track guid so that each track's selection is filled once. For
     * example, A and B on T1 and C on T2 give {T1: [A, B], T2: [C]}.
     */
    fun selectMarkers(instance: CSceneInstance, list: List<AParamCtrlMarkerSource>, isAdd: Boolean) {
        val document = instance.source.document ?: return
        val mode = document.sceneEditMode ?: return
        val selector = mode.selector
        val completePack = mode.completePack

        val trackList = mutableMapOf<CTrackGuid, MutableList<AParamCtrlMarkerSource>>()
        list.forEach {
            val trackGuid = it.trackGuid
            val pointList = trackList.getOrPut(trackGuid) { mutableListOf() }
            pointList.add(it)
        }
        // 非追加モードの場合新規を作成して
        if (isAdd.not()) {
            // The bounding box's temporaryHiding flag is saved before the clears and written back
            // after them, so resetting the selection leaves that flag as it was.
            val isTemporary = selector.boundingBox.temporaryHiding
            selector.clearSelection()
            completePack.selectionForInspector.clearSelection()
            selector.boundingBox.temporaryHiding = isTemporary
        }

        trackList.forEach { (trackGuid, pointList) ->
            val trackInstance = instance.getParamCtrlTrackInstance(trackGuid) ?: return@forEach
            val trackSource = trackInstance.controllableTrackSource.trackSource
            val selection = trackSource.selection
            // 選択をクリア
            if (isAdd.not()) {
                selection.pointSelector.clear()
            }
            // 追加
            selection.pointSelector.addAll(pointList.flatMap {
                // In ParamCtrlPointToolMode each marker expands into one ref per art-mesh control
                // point it holds. In any other mode it becomes a single marker ref.
                if (completePack.toolMode == ParamCtrlPointToolMode) collectParamCtrlRows(
                    it,
                    trackInstance
                )
                else listOf(ParamCtrlSelectRef(it, trackInstance))
            })
            selector.addSelectedDefault(selection)
        }

        // モードエディットパネル取得
        val editPanels = TimelineState
            .rowEditPanels()
            .filterIsInstance(ParamCtrlGroupFolderRowEditPanel::class.java)
        // Folder row panels are refreshed only after every track's selection has been filled.
        for (panel in editPanels) {
            panel.rowPanel.update()
        }

        // The inspector receives the selector's combined points gathered from all tracks.
        completePack.selectionForInspector.setSelectedPoints(selector.selectedPoints)
        completePack.updateInspector()
        AnimationUiNotifier.notifySelectionChanged()
    }

    /**
     * Resolves each point guid of the marker through the track's group set. Guids that are not
     * found, or that do not resolve to an ArtMeshParamCtrlPoint, are skipped by `continue`, so the
     * result may be empty.
     */
    private fun collectParamCtrlRows(
        source: AParamCtrlMarkerSource,
        trackInstance: ParamCtrlTrackInstance
    ): List<ParamCtrlRef> {
        val paramCtrlGrpSet = trackInstance.controllableTrackSource.paramCtrlGrpSet
        val result = mutableListOf<ParamCtrlRef>()
        for (guid in source.allParamCtrlPointGuids) {
            result.add(
                (paramCtrlGrpSet.getParamCtrlPoint(guid) as? ArtMeshParamCtrlPoint)?.let {
                    ParamCtrlRef(source, it, trackInstance)
                } ?: continue
            )
        }

        return result
    }

    /**
     * Opens up to the top, and marks active, every folder row whose group lists any of the
     * markers' guids. Each check is a linear search of the guid list.
     */
    fun expandRowsWithGuids(list: List<AParamCtrlMarkerSource>) {
        val guids = list.map { it.guid }
        // This call is paired with endRowUpdate below. If an exception is thrown in between, the
        // end call is not reached.
        TimelineUtils.beginRowUpdate()
        val editPanels = TimelineState
            .rowEditPanels()
            .filterIsInstance(ParamCtrlGroupFolderRowEditPanel::class.java)
        for (panel in editPanels) {
            if (panel.rowPanel.paramCtrlGroup.paramCtrlGuidList.any { guids.contains(it) }) {
                panel.rowPanel.openExpandToTop()
                // アクティブにする
                TimelineState.activeRowPanels().add(panel.rowPanel)
            }
        }
        TimelineUtils.endRowUpdate()
    }
}
