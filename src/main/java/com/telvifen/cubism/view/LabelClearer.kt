/*
 * Empties the status label's text and paints it at once, printing rather than propagating any
 * error.
 */
package com.telvifen.cubism.view

class LabelClearer(private val viewCtrl: CEMainFrameCtrl.CEMainFrameViewCtrl) : () -> Unit {

    fun clearLabel() {
        try {
            viewCtrl.getStatusLabel().setText("")
            val label = viewCtrl.getStatusLabel().getJLabel()
            // Paints the label now instead of waiting for a queued repaint.
            label.paintImmediately(0, 0, label.width, label.height)
        } catch (ex: Throwable) {
            ex.printStackTrace()
        }
    }

    override fun invoke() {

        clearLabel()


    }
}
