/*
 * Zero-argument task that repaints the complete pack's canvas and passes true to repaintCanvas.
 */
package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.CEAppCtrl

class RepaintCanvasTask(private val appCtrl: CEAppCtrl) : () -> Unit {

    fun repaintCanvasFully() = appCtrl.completePack.repaintCanvas(true)

    override fun invoke() = repaintCanvasFully()
}
