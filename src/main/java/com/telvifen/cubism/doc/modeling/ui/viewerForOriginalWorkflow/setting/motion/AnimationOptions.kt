package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.setting.motion

/**
 * モーションのカーブを見るときの設定: フレームレートと、元のキーのカーブを描くか。
 */
data class AnimationOptions(val fps: Int, val isDrawCurve: Boolean)
