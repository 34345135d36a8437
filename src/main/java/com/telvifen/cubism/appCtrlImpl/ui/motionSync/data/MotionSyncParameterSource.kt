/*
 * Wraps a parameter source and reports whether a sync parameter refers to it, which needs an equal
 * id string, minimum and maximum.
 */
package com.telvifen.cubism.appCtrlImpl.ui.motionSync.data

import com.telvifen.cubism.doc.model.motionSync.data.SyncCubismParam
import com.telvifen.cubism.doc.model.param.CParameterSource

data class MotionSyncParameterSource(val source: CParameterSource) {
    fun matches(param: SyncCubismParam): Boolean {
        return param.parameterId == source.id.idString &&
                param.min == source.minValue &&
                param.max == source.maxValue
    }
}
