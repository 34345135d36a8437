/*
 * No-argument action that repaints the controller's current view context, read at call time; when
 * there is no current view it does nothing.
 */
package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.CEAppCtrl

/**
 * 現在のViewContextをリペイントするだけのクロージャ
 *
 * @param appCtrl CEAppCtrl
 */
internal class RepaintAction(
    private val appCtrl: CEAppCtrl
) : () -> Unit {
    /**
     * 現在のViewContextがあればリペイントする
     */
    override fun invoke() {
        repaintCurrentView()
    }

    fun repaintCurrentView() {
        appCtrl.currentViewContext?.repaintCanvas()
    }
}
