/*
 * Handles a selection in the model-track combo box by matching the chosen id against each track's
 * guid string. Only when the matched track differs from the panel's selected track does it record
 * an undo step, make that track the scene's timeline track and select it, update the panel index,
 * and publish the selected ids with sourceId cleared.
 */
package com.telvifen.cubism.appCtrlImpl.ui.motionSync

import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Source
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineUtils
import com.telvifen.ui.control.CComboBox

internal class ModelTrackComboListener(
    private val box: CComboBox<MotionSyncUIHelper.MotionSyncComboItem>,
    private val list: List<ICMvTrack_Source>,
    private val panel: MotionSyncPanel) : (MotionSyncUIHelper.MotionSyncComboItem?) -> Unit {

    override fun invoke(item: MotionSyncUIHelper.MotionSyncComboItem?) {
        val targetId = MotionSyncUIHelper.selectComboItemById(box, item?.id)
        // When no guid matches, targetTrack is null, so the null-safe calls skip the scene update
        // while the remaining steps still run.
        val targetTrack = list.firstOrNull { it.guid.toString() == targetId }
        if (panel.selectedTrack != targetTrack) {
            panel.undoRecorder.recordSelectedTrack(panel.trackIds, box, panel)
            val targetScene = targetTrack?.sceneSource
            targetScene?.timelineInfo?.trackSource = targetTrack
            val target = targetScene?.timelineInfo?.trackSource
            TimelineUtils.selectTrack(target)
            panel.updateSelectedIndex(box.selectedIndex)
            panel.comboSelectPublisher.publish(panel.selectedIds.copy().also {
                it.sourceId = null
            })
        }
    }
}
