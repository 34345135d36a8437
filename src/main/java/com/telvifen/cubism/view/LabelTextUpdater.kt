/*
 * Sets the status label's text and color, then paints the label at once; any throwable is printed
 * and not rethrown, so the caller carries on.
 */
package com.telvifen.cubism.view

import com.telvifen.type.CColor

class LabelTextUpdater(
    private val viewCtrl: CEMainFrameCtrl.CEMainFrameViewCtrl,
    private val text: String,
    private val color: CColor
) : () -> Unit {

    fun updateLabel() {
        try {
            viewCtrl.getStatusLabel().setText(text)
            viewCtrl.getStatusLabel().setTextColor(color)
            val label = viewCtrl.getStatusLabel().getJLabel()
            // The painted region is the label's whole area, in the label's own coordinates.
            label.paintImmediately(0, 0, label.width, label.height)
        } catch (ex: Throwable) {
            ex.printStackTrace()
        }
    }

    override fun invoke() {

        updateLabel()


    }
}
