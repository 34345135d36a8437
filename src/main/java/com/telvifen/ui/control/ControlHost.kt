package com.telvifen.ui.control

import java.awt.event.InputEvent
import java.awt.event.MouseEvent

/**
 * チェックボックスをまとめて操作するホスト.
 *
 * A press on one of its check boxes sets that box to the opposite value, and dragging over the
 * other boxes of the host gives them the same value, so a run of boxes is checked or unchecked in
 * one stroke. Each box has a listener that is told its new value whenever the host changes it.
 */
class ControlHost {

    /**
     * Keyed by box and kept in insertion order; registering a box again replaces its toggle.
     */
    private val toggles = LinkedHashMap<CCheckBox, CheckBoxToggle>()

    /** The value a drag gives to the boxes it passes; null while no drag is going on. */
    private var dragValue: Boolean? = null

    /**
     * チェックボックス [checkBox] をホストに加え、値が変わったときの処理 [f] を設定する (replacing
     * an earlier registration of the same box).
     */
    fun addCheckListener(checkBox: CCheckBox, f: (Boolean) -> Unit) {
        // Drops the mouse handler of an earlier registration first, so a box registered twice
        // never reports to the host through two handlers.
        enable(checkBox)
        val toggle = CheckBoxToggle(checkBox.jCheckBox)
        toggle.toggleListener = f
        toggle.addMouseHandler(this)
        toggles[checkBox] = toggle
    }

    /** [addCheckListener] と同じ */
    fun bindCheckBox(checkBox: CCheckBox, f: (Boolean) -> Unit) = addCheckListener(checkBox, f)

    /**
     * チェックボックスをホストの操作に委ね、その単独の操作を止める: clicks and drags on it go
     * through the host, which then calls [f].
     */
    fun disable(checkBox: CCheckBox, f: () -> Unit) = addCheckListener(checkBox) { f() }

    /** チェックボックスをホストから外し、単独の操作に戻す */
    fun enable(checkBox: CCheckBox) {
        toggles.remove(checkBox)?.removeMouseHandler(this)
    }

    /**
     * Called by a box on a mouse press, with the value the press gives it. The box's own click
     * handling is cancelled, so the box does not toggle a second time on release.
     */
    fun onMousePressed(toggle: Toggleable, e: MouseEvent?, value: Boolean) {
        // Only the left button starts a drag. A call without an event is treated as a left press.
        if (e != null && e.button != MouseEvent.BUTTON1) return
        val box = (toggle as? CheckBoxToggle)?.checkBox
        if (box != null) {
            // A disabled box neither changes nor starts a drag.
            if (!box.isEnabled) return
            box.model.isArmed = false
            box.model.isPressed = false
        }
        dragValue = value
        apply(toggle, value)
    }

    /** Called by a box when the pointer enters it: during a drag it takes the drag's value. */
    fun onMouseEntered(toggle: Toggleable, e: MouseEvent?) {
        val value = dragValue ?: return
        // The release can happen outside the box where the drag started. In that case the drag
        // ends at the first box entered without button 1 held.
        if (e != null && e.modifiersEx and InputEvent.BUTTON1_DOWN_MASK == 0) {
            dragValue = null
            return
        }
        if ((toggle as? CheckBoxToggle)?.checkBox?.isEnabled == false) return
        // Only a box whose value differs is changed, so its listener hears each real change once.
        if (toggle.isSelected() != value) apply(toggle, value)
    }

    /** Called by the box where the drag started when the button is released. */
    @Suppress("UNUSED_PARAMETER")
    fun onMouseReleased(toggle: Toggleable, e: MouseEvent?) {
        dragValue = null
    }

    private fun apply(toggle: Toggleable, value: Boolean) {
        toggle.setSelected(value)
        toggle.toggleListener?.invoke(value)
    }
}
