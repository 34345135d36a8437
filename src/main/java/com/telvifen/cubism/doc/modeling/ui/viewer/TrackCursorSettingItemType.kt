package com.telvifen.cubism.doc.modeling.ui.viewer

/**
 * カーソル追従で、パラメータをカーソルのどの軸に追従させるか。
 */
enum class TrackCursorSettingItemType {
    /** 追従しない */
    NONE,

    /** カーソルの横位置に追従する */
    X,

    /** カーソルの縦位置に追従する */
    Y
}
