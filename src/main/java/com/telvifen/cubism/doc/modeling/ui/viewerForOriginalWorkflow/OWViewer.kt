/*
 * Owns one model's viewer window: the UiModel, its OWViewerFrame and the sub-windows opened from
 * it. A Swing timer recomputes the model frame and repaints the preview. dispose stops the timer
 * and tears down the windows. close runs when the frame closes: it releases the model and removes
 * it from the drop frame's manager.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow

import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.preview.OWPreviewWidget
import com.telvifen.ui.window.CWindow
import javax.swing.Timer

/**
 * モデル1つを見る窓: モデル ([uiModel])、窓 ([mainFrame])、そこから開いた小窓 ([windowMap])。
 * 開いている間、一定の間隔でモデルの姿を作って描き直す。
 */
class OWViewer(private val dropFrame: OWViewerDropFrame) {
    /**
     * Declared before mainFrame because the frame reads viewer.uiModel while it is being built.
     */
    val uiModel = UiModel(this)

    /** 開いているモデル ([uiModel]) */
    val document: UiModel get() = uiModel

    val mainFrame = OWViewerFrame(this)

    /** メニューと表示 ([mainFrame]) */
    val context: OWViewerFrame get() = mainFrame

    /** この窓から開いた小窓 (キーごとに1つ) */
    val windowMap: MutableMap<String, Any?> = HashMap()

    val dialogs: MutableMap<String, Any?> get() = windowMap

    /** モデルを描くところ */
    val mainPanel: OWPreviewWidget get() = mainFrame.getPreviewWidget()

    private val commandHandler = OWCommandHandler(this)

    /**
     * Ticks at the last entry of frameRates: for 60 the delay is 1000 / 60 = 16 ms, by integer
     * division.
     */
    private val timer = Timer(1000 / ViewerConstants.frameRates.last()) {
        uiModel.updateFrame()
        mainPanel.repaint()
    }

    init {
        timer.start()
    }

    fun handleCommand(command: String) = commandHandler.handleCommand(command)

    fun setTranslucentBackground(translucent: Boolean) = mainPanel.setTranslucentBackground(translucent)

    fun reset() = mainFrame.reset()

    fun update() = mainFrame.update()

    fun repaintPreview() = mainPanel.repaint()

    /** 小窓ごと閉じる */
    fun dispose() {
        timer.stop()
        // Only values that are CWindow get disposed; the others are just dropped from the map.
        windowMap.values.forEach { (it as? CWindow)?.dispose() }
        windowMap.clear()
        mainFrame.dispose()
    }

    /** 窓が閉じられたとき: モデルを手放し、ほかの窓の比べる相手から外す */
    internal fun close() {
        timer.stop()
        uiModel.dispose()
        dropFrame.uiModelMgr.remove(uiModel)
        // Every remaining model refreshes its list of models to compare against, now that this one
        // is gone.
        dropFrame.uiModelMgr.forEach { it.updateModelList(dropFrame.uiModelMgr) }
    }
}
