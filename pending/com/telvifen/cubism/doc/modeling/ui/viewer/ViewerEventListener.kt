package com.telvifen.cubism.doc.modeling.ui.viewer

/**
 * ViewerUIのイベントをリッスンするリスナ
 */
interface ViewerEventListener {
    /**
     * イベントを処理する。
     */
    fun handleEvent(viewerData: ViewerData)
}
