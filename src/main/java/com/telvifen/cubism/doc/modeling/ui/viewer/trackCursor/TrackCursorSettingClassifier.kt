/*
 * Maps a parameter id string to the cursor axis it follows. It returns X for the angle, eyeball
 * and body angle X ids of both standard id sets, Y for the angle and eyeball Y ids, and NONE for
 * anything else.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer.trackCursor

import com.telvifen.cubism.doc.model.id.StandardParameterIds
import com.telvifen.cubism.doc.model.id.StandardParameterIds2
import com.telvifen.cubism.doc.modeling.ui.viewer.TrackCursorSettingItemType

/**
 * カーソル追従設定に追加する項目を分類する
 */
object TrackCursorSettingClassifier {

    private val typeXIds = arrayListOf(
            StandardParameterIds.angleX.idString,
            StandardParameterIds.eyeBallX.idString,
            StandardParameterIds.bodyAngleX.idString,
            StandardParameterIds2.angleX.idString,
            StandardParameterIds2.eyeBallX.idString,
            StandardParameterIds2.bodyAngleX.idString
    )

    private val typeYIds = arrayListOf(
            StandardParameterIds.angleY.idString,
            StandardParameterIds.eyeBallY.idString,
            StandardParameterIds2.angleY.idString,
            StandardParameterIds2.eyeBallY.idString
    )

    fun classify(id: String): TrackCursorSettingItemType {
        // Lookup is exact string equality, and X is checked first, so an id in both lists would
        // classify as X.
        return if (typeXIds.contains(id)) {
            TrackCursorSettingItemType.X
        } else if (typeYIds.contains(id)) {
            TrackCursorSettingItemType.Y
        } else {
            TrackCursorSettingItemType.NONE
        }
    }
}
