package com.telvifen.cubism.view.palette.timeline.Utils

import com.telvifen.cubism.doc.animation.CSceneInstance
import com.telvifen.cubism.doc.animation.paramCtrl.paramCtrlMarker.AParamCtrlMarkerSource

/**
 * Selection of parameter control markers from the canvas, shown in the timeline.
 */
object TimelineSelectionUtil {
    /**
     * Both functions pass the marker list unchanged to ParamCtrlTimelineUtils.
     */
    fun selectMarkers(instance: CSceneInstance, list: List<AParamCtrlMarkerSource>, isAdd: Boolean) =
        ParamCtrlTimelineUtils.selectMarkers(instance, list, isAdd)

    fun expandRowsWithGuids(list: List<AParamCtrlMarkerSource>) = ParamCtrlTimelineUtils.expandRowsWithGuids(list)
}
