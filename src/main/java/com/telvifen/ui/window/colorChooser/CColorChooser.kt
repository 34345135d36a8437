package com.telvifen.ui.window.colorChooser

import com.telvifen.type.CColor
import jp.lanlanex.ui.event.ColorChangeEvent
import jp.lanlanex.ui.event.ColorChangeListener
import java.awt.Component
import java.awt.EventQueue
import java.awt.event.InputEvent
import javax.swing.JColorChooser

/**
 * 色選択ダイアログ (a Swing color chooser).
 *
 * While the user picks, each change goes to the listener given (live preview). The modal forms
 * return the chosen color, or null when the dialog was cancelled.
 */
object CColorChooser {
    val instance get() = this

    /** モーダルで色を選ぶ. The chosen color, null when cancelled. */
    fun showModalColorDialog(
        owner: Component?,
        initialColor: CColor,
        title: String,
        listener: ColorChangeListener? = null,
        useAlpha: Boolean = true
    ): CColor? = openChooser(owner, initialColor, title, listener, useAlpha, modal = true)

    fun openDialogWithTitle(
        parent: Component?,
        initialColor: CColor,
        title: String,
        listener: ColorChangeListener?,
        useAlpha: Boolean
    ): CColor? = showModalColorDialog(parent, initialColor, title, listener, useAlpha)

    /** Opens the chooser without waiting for it; the picks reach [listener]. */
    fun openDialog(parent: Component?, initialColor: CColor, listener: ColorChangeListener?, useAlpha: Boolean) {
        openChooser(parent, initialColor, "", listener, useAlpha, modal = false)
    }

    /** モーダルで色を選ぶ; each pick goes to [onChange]. The chosen color, null when cancelled. */
    fun show(parent: Component?, title: String, color: CColor, onChange: ((ColorChangeEvent) -> Unit)? = null): CColor? =
        showModalColorDialog(parent, color, title, onChange?.let { f -> ColorChangeListener { f(it) } })

    private fun openChooser(
        parent: Component?,
        initialColor: CColor,
        title: String,
        listener: ColorChangeListener?,
        useAlpha: Boolean,
        modal: Boolean
    ): CColor? {
        val chooser = JColorChooser(initialColor.jColor)
        // Alpha selection is set on each panel, because every chooser panel has its own setting.
        for (panel in chooser.chooserPanels) panel.isColorTransparencySelectionEnabled = useAlpha
        if (listener != null) {
            // Each change reaches the listener at once, before OK. Cancelling does not undo the
            // calls already made.
            chooser.selectionModel.addChangeListener {
                val event = EventQueue.getCurrentEvent()
                // Alt is read from the event being dispatched. It is false when no input event
                // caused the change.
                val altDown = event is InputEvent && event.isAltDown
                listener.valueChanged(ColorChangeEvent(chooser, CColor(chooser.color), altDown))
            }
        }
        var chosen: CColor? = null
        // Only OK records the color. Cancel has no listener, so chosen stays null.
        val dialog = JColorChooser.createDialog(parent, title, modal, chooser, { chosen = CColor(chooser.color) }, null)
        dialog.isVisible = true
        // A modeless dialog returns at once, so its result is always null and its picks reach only
        // the listener.
        return if (modal) chosen else null
    }
}
