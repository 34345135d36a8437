/*
 * Keeps a proportional divider location that is set before the pane is shown. JSplitPane converts
 * the proportion to pixels from its current size, so when the pane is not yet showing, a one-shot
 * resize listener applies the proportion again on the first resize and once more in a block passed
 * to UtThread.invokeLater, then removes itself.
 */
package com.telvifen.ui.swingImpl

import com.telvifen.ui.IUserPreferredSize
import java.awt.Dimension
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import javax.swing.JSplitPane
import jp.lanlanex.thread.UtThread

/**
 * @Description 配置保持したDividerLocationを提供する.<br></br>
 * ............................JSplitPaneをSubclassing.<br></br>
 */
class DividerSplitPane : JSplitPane(), IUserPreferredSize {
    override var userPrefW = -1
    override var userPrefH = -1

    /**
     * Above zero while a reapply listener is attached, so later calls made before showing add no
     * second listener.
     */
    var pendingLocationCount = 0

    override fun setDividerLocation(divLocation: Double) {
        super.setDividerLocation(divLocation)
        // フレーム表示前であればリサイズイベント時に再度サイズ設定する.
        if (!isShowing && pendingLocationCount <= 0) {
            pendingLocationCount++
            // 位置の再設定が済んだら自身を解除するリスナ
            val listener: ComponentAdapter = object : ComponentAdapter() {
                override fun componentResized(e: ComponentEvent?) {
                    // リサイズ時に位置を設定し、後続の処理後にもう一度設定する.
                    super@DividerSplitPane.setDividerLocation(divLocation)

                    UtThread.invokeLater {
                        super@DividerSplitPane.setDividerLocation(divLocation)
                        if (pendingLocationCount > 0) pendingLocationCount--
                        if (pendingLocationCount == 0) {
                            removeComponentListener(this)
                        }
                    }
                }
            }
            addComponentListener(listener)
        }
    }

    override fun getPreferredSize(): Dimension? = adjustPreferredSize(super.getPreferredSize())
}
