package com.telvifen.ui.window

import com.telvifen.ui.CWidget
import com.telvifen.ui.container.CBorderPane
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.control.CButton
import jp.lanlanex.util.SwingUtil
import java.awt.Dialog
import java.awt.FlowLayout
import java.awt.Window

/**
 * A [CDialog] owned by a window. Made by its [Builder] it has a row of buttons under its content:
 * each button runs its action and closes the dialog when the action returns true (Escape counts
 * as the negative button).
 */
open class DialogWindow : CDialog {

    constructor() : super(null as String?)

    constructor(owner: Window) : super(owner, "", WindowModality.MODELESS)

    /** The dialog itself (the frame of its content). */
    fun frame(): DialogWindow = this

    /**
     * The JVM setter is renamed because the inherited property it wraps has a setter of the same
     * JVM name.
     */
    @set:JvmName("setTitleBarVisible_")
    var titleBarVisible: Boolean
        get() = isTitleBarVisible
        set(v) {
            isTitleBarVisible = v
        }

    @set:JvmName("setAlwaysOnTop_")
    var alwaysOnTop: Boolean
        get() = isAlwaysOnTop
        set(v) {
            isAlwaysOnTop = v
        }

    @set:JvmName("setResizable_")
    var isResizable: Boolean
        get() = resizable
        set(v) {
            resizable = v
        }

    private val root = CBorderPane()
    private val buttonBar = CHBox()
    private var positive: CButton? = null
    private var okCondition: (() -> Boolean)? = null

    /**
     * Only the builder calls this. Without it the content pane is not root, and setContent
     * replaces the content pane instead of filling its centre.
     */
    private fun installButtons() {
        buttonBar.jComponent.layout = FlowLayout(FlowLayout.RIGHT)
        root.bottom = buttonBar
        contentPane = root
    }

    /** The widget above the buttons (of a dialog made by the builder), else the content pane. */
    fun setContent(widget: CWidget) {
        if (contentPane === root) {
            root.center = widget
            root.revalidate()
        } else {
            contentPane = widget
        }
    }

    /** Enables the positive button only while [f] holds (checked on every input event). */
    fun setOkCondition(f: () -> Boolean) {
        okCondition = f
        // Applied at once as well, since the input listener reacts only to the next key or mouse
        // event.
        positive?.isEnabled = f()
    }

    fun okButton(): CButton? = positive

    private fun addButton(label: String, positiveButton: Boolean, action: () -> Boolean) {
        // An action that returns false keeps the dialog open.
        val button = CButton(label) { _ -> if (action()) dispose() }
        if (positiveButton) positive = button
        buttonBar.add(button)
        // Escape runs the same action as the negative button, and closes only when that action
        // returns true.
        if (!positiveButton) SwingUtil.registerEscapeAction(root.jComponent) { if (action()) dispose() }
    }

    /**
     * This listens to key and mouse events of the whole application, not just this dialog. It does
     * nothing without a condition or while the dialog is hidden.
     */
    private val inputListener = java.awt.event.AWTEventListener {
        val condition = okCondition ?: return@AWTEventListener
        if (isVisible) positive?.isEnabled = condition()
    }

    /**
     * Added on open and removed on close, so the application-wide listener does not outlive the
     * dialog.
     */
    override fun onWindowOpenedEvent() {
        super.onWindowOpenedEvent()
        java.awt.Toolkit.getDefaultToolkit().addAWTEventListener(
            inputListener, java.awt.AWTEvent.KEY_EVENT_MASK or java.awt.AWTEvent.MOUSE_EVENT_MASK
        )
    }

    override fun onWindowClosedEvent() {
        super.onWindowClosedEvent()
        java.awt.Toolkit.getDefaultToolkit().removeAWTEventListener(inputListener)
    }

    /**
     * モーダルで表示する at the bounds kept under [key], near [owner]; returns when it has closed.
     */
    fun showModal(key: BoundsKeyManager.BoundsKey, owner: Window? = null) {
        // Set before showing, so this call returns only after the dialog has closed.
        jDialog.modalityType = Dialog.ModalityType.APPLICATION_MODAL
        WindowShowHelper.showAtBounds(this, key, owner)
    }

    /** Builds a dialog with buttons, owned by [owner]. */
    class Builder(owner: Window) {
        private val window = DialogWindow(owner)
        private val buttons = ArrayList<Triple<String, Boolean, () -> Boolean>>()

        /** The OK button: [action] returns whether the dialog closes. */
        fun positiveButton(label: String, action: () -> Boolean): Builder {
            buttons.add(Triple(label, true, action))
            return this
        }

        /** The Cancel button (also Escape): [action] returns whether the dialog closes. */
        fun negativeButton(label: String, action: () -> Boolean): Builder {
            buttons.add(Triple(label, false, action))
            return this
        }

        /**
         * Buttons are added in the order declared. A second positive button replaces the first as
         * the one setOkCondition enables.
         */
        fun build(): DialogWindow {
            window.installButtons()
            for ((label, positive, action) in buttons) window.addButton(label, positive, action)
            return window
        }
    }
}
