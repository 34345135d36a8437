/*
 * Options for viewing a motion's curves; the Int constructor only widens the fps, so 30 becomes
 * 30.0.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.setting.motion

/**
 * モーションのカーブを見るときの設定: フレームレートと、元のキーのカーブを描くか。
 */
data class AnimationOptions(val fps: Double, val isDrawCurve: Boolean) {
    constructor(fps: Int, isDrawCurve: Boolean) : this(fps.toDouble(), isDrawCurve)
}
