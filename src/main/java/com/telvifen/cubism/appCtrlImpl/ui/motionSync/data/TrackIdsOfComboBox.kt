/*
 * Holds the nullable model-track and sound-track ids chosen in combo boxes. reinit copies both in
 * place from another instance and throws on any other type.
 */
package com.telvifen.cubism.appCtrlImpl.ui.motionSync.data

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable

data class TrackIdsOfComboBox(
    var modelTrackId: String?,
    var soundTrackId: String?
) : ICopyable {
    override fun reinit(copyable: ICopyable, param: CopyParam) {
        if (copyable is TrackIdsOfComboBox) {
            modelTrackId = copyable.modelTrackId
            soundTrackId = copyable.soundTrackId
        } else {
            throw IllegalStateException("reinit type mismatch : $copyable")
        }
    }

    /**
     * Declared as ICopyable, so callers must cast to reach the track ids.
     */
    override fun deepCopy(param: CopyParam): ICopyable {
        return TrackIdsOfComboBox(modelTrackId, soundTrackId)
    }
}
