/*
 * Handles a selection in the sound-track combo box by matching the chosen id against each sound
 * track's guid string. Only when that track differs from the panel's current one is an undo step
 * recorded, after which the panel index and trackIds.soundTrackId are updated.
 */
package com.telvifen.cubism.appCtrlImpl.ui.motionSync

import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_JavaSoundTrack_Source
import com.telvifen.ui.control.CComboBox

internal class SoundTrackComboListener(
    private val box: CComboBox<MotionSyncUIHelper.MotionSyncComboItem>,
    private val list: List<CMvTrack_JavaSoundTrack_Source>,
    private val panel: MotionSyncPanel) : (MotionSyncUIHelper.MotionSyncComboItem?) -> Unit {

    override fun invoke(item: MotionSyncUIHelper.MotionSyncComboItem?) {
        val targetId = MotionSyncUIHelper.selectComboItemById(box, item?.id)
        val targetTrack = list.firstOrNull { it.guid.toString() == targetId }
        if (panel.selectedSoundTrack != targetTrack) {
            panel.undoRecorder.recordSoundTrackSelection(panel.trackIds, box, panel)
            panel.updateSoundTrackIndex(box.selectedIndex)
            panel.trackIds.soundTrackId = targetTrack?.guid.toString()
        }
    }
}
