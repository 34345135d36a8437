package com.telvifen.cubism.doc.modeling.ui.viewer

/**
 * ViewerUIのイベントをリッスンするリスナ
 */
interface ViewerEventListener {
    /**
     * イベントを処理する。
     */
    fun handleEvent(viewerData: ViewerData)

    /** A step of the viewer's update loop ran: the same as [handleEvent]. */
    fun onUpdate(viewerData: ViewerData) = handleEvent(viewerData)
}
