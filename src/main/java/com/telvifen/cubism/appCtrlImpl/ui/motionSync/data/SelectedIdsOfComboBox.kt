/*
 * Holds four nullable combo-box selection ids. reinit overwrites them in place from another
 * instance and throws on any other type, while deepCopy returns a new instance with the same ids.
 */
package com.telvifen.cubism.appCtrlImpl.ui.motionSync.data

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable

data class SelectedIdsOfComboBox(
    var sourceId:String?,
    var typeId:String?,
    var presetId:String?,
    var audioId:String?
    ): ICopyable {
    override fun reinit(copyable: ICopyable, param: CopyParam) {
        if(copyable is SelectedIdsOfComboBox){
            sourceId = copyable.sourceId
            typeId = copyable.typeId
            presetId = copyable.presetId
            audioId = copyable.audioId
        }
        else{
            throw IllegalStateException("reinit type mismatch : $copyable")
        }
    }

    override fun deepCopy(param: CopyParam): SelectedIdsOfComboBox {
        // The ids are immutable strings, so sharing the references still yields an independent
        // copy.
        return SelectedIdsOfComboBox(sourceId, typeId, presetId, audioId)
    }
}
