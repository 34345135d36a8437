/*
 * Shows a JDialog with an OK and a Cancel button in a ButtonPanel, the caller's content widget,
 * and a hidden red message label over the panel. OK runs confirm, while Cancel and the bound key
 * action run cancel; each asks an overridable guard, sets its flag, disposes the dialog and then
 * runs the caller's callback. While the dialog is open, a global AWT listener runs the caller's
 * enabled check on most key, mouse and action events, so the OK action tracks the content's state.
 * That listener is added in onWindowOpenedEvent and removed in onWindowClosedEvent.
 */
package com.telvifen.ui.window

import com.telvifen.ui.CWidget
import com.telvifen.util.GuiUtils
import jp.lanlanex.ui.layout.ButtonLayout
import jp.lanlanex.ui.button.ButtonPanel
import jp.lanlanex.util.AppDirs
import jp.lanlanex.util.Borders
import jp.lanlanex.util.SwingUtil
import java.awt.AWTEvent
import java.awt.Color
import java.awt.Window
import java.awt.event.ActionEvent
import java.awt.event.AWTEventListener
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.MouseEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.awt.Toolkit
import javax.swing.AbstractAction
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JLayeredPane
import javax.swing.SwingConstants
import javax.swing.WindowConstants

/**
 * OKとCancelの2ボタンを持つダイアログ
 */
@Deprecated("##COR3-0295")
open class OkCancelDialog :
    CWindow {
    private val version = 1L

    private var allowDefaultAction = true

    /**
     * クローズを許容するか
     */
    var isCloseAllowed: Boolean = true
        private set

    private var confirmed: Boolean = false

    private var buttonPanel = ButtonPanel()

    private var layingOut = false

    private var layoutHelper: ButtonLayout? = null

    /**
     * The cast holds because the constructor always passes a JDialog.
     */
    val dialog: JDialog
        get() = jWindow!! as JDialog

    /**
     * Holds the button made for Cancel on every platform.
     */
    lateinit var defaultButton: JButton

    protected lateinit var messageLabel: JLabel

    /** The widget shown above the buttons. */
    var content: CWidget? = null
        set(v) {
            field = v
            buttonPanel.setContent(v?.jComponent)
        }

    /**
     * @param enableDefaultButtonAction
     * デフォルトボタンに対するDefaultActionを実行するか
     */
    constructor(
        title: String,
        enableDefaultButtonAction: Boolean = true,
        owner: Window? = GuiUtils.getMainCFrame()?.jWindow,
    ) : super(JDialog(owner)) {
        // The owner defaults to the main CFrame's window, or null when there is none.
        dialog.title = title

        // okAction, cancelAction and globalListener are property initializers, which run before
        // this constructor body, so buildUi can already use them.
        buildUi(enableDefaultButtonAction)
    }

    private fun buildUi(enableDefaultButton: Boolean) {
        // Closing by the title bar then disposes the dialog without confirming or cancelling,
        // leaving isConfirmed false.
        dialog.defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE
        setSize(400, 300)
        GuiUtils.bringWindowsToFront(this)

        messageLabel = JLabel()
        messageLabel!!.foreground = Color.RED
        messageLabel!!.verticalAlignment = SwingConstants.BOTTOM
        messageLabel!!.border = Borders.margin(5, 5)

        // macOS adds Cancel before OK, other systems add OK before Cancel; the Cancel button is
        // kept as defaultButton either way.
        if (AppDirs.isMacOs()) {
            // defaultButton
            defaultButton = buttonPanel.addButton(
                cancelAction,
                2, enableDefaultButton
            )
            buttonPanel.addButton(okAction, 1, enableDefaultButton)
        } else {
            buttonPanel.addButton(okAction, 1, enableDefaultButton)
            defaultButton = buttonPanel.addButton(
                cancelAction,
                2, enableDefaultButton
            )
        }

        // handleESCKey ignores its event and cancels, so the bound key acts like the Cancel
        // button; onWindowOpenedEvent binds it again on the panel itself.
        SwingUtil.bindKeyAction(buttonPanel, ::handleESCKey)

        dialog.addWindowListener(object : WindowAdapter() {
            override fun windowClosing(e: WindowEvent?) {
                if (!isCloseAllowed) {
                    confirm()
                }
            }
        })
        dialog.addComponentListener(object : ComponentAdapter() {
            override fun componentResized(e: ComponentEvent?) {
                // Keeps the message label covering the button panel's preferred area after every
                // resize.
                layoutMessageLabel()
            }
        })


        layingOut = true

        dialog.contentPane.add(buttonPanel)
        val layeredPane = dialog.layeredPane
        // Bounds are set before the label joins the layered pane at POPUP_LAYER, above the
        // content, where it starts hidden.
        layoutMessageLabel()
        layeredPane.add(messageLabel)
        layeredPane.setLayer(messageLabel, JLayeredPane.POPUP_LAYER)
        messageLabel!!.isVisible = false

        layingOut = false
    }

    override fun revalidate() {
        buttonPanel!!.revalidate()
        jWindow.revalidate()
    }

    private fun layoutMessageLabel() {
        // Uses the preferred size rather than the current size, so the label follows what the
        // panel asks for, not the space it got.
        val w = buttonPanel.preferredWidth
        val h = buttonPanel.preferredHeight
        messageLabel.setBounds(0, 0, w, h)
    }

    @JvmName("setContentValue")
    fun setContent(j: CWidget?) {
        content = j
    }

    val isConfirmed: Boolean
        get() = confirmed

    private var enabledCheck: (() -> Boolean)? = null

    fun setEnabledCheck(check: () -> Boolean) {
        enabledCheck = check
    }

    fun updateOkEnabled() {
        // Without a check, the OK action keeps whatever enabled state it had.
        enabledCheck?.let { check ->
            okAction.isEnabled = check()
        }
    }

    fun updateEnabledState() = updateOkEnabled()

    override fun onWindowOpenedEvent() {
        super.onWindowOpenedEvent()

        updateOkEnabled()
        bindKeyActions()

        // The mask covers key, mouse button and action events; mouse motion has its own mask, so
        // moving the pointer alone does not rerun the check.
        Toolkit.getDefaultToolkit().addAWTEventListener(
            globalListener,
            AWTEvent.KEY_EVENT_MASK or AWTEvent.MOUSE_EVENT_MASK or AWTEvent.ACTION_EVENT_MASK
        )
    }

    override fun onWindowClosedEvent() {
        super.onWindowClosedEvent()

        Toolkit.getDefaultToolkit().removeAWTEventListener(globalListener)
    }

    private var okAction: AbstractAction = object : AbstractAction("OK") {
        private val b = 1L

        override fun actionPerformed(e: ActionEvent) {
            confirm()
        }
    }

    private var cancelAction: AbstractAction = object : AbstractAction("Cancel") {
        private val b = 1L

        override fun actionPerformed(e: ActionEvent) {
            cancel()
        }
    }

    private val globalListener = AWTEventListener { e: AWTEvent ->
        when (e.id) {
            // Entering or leaving a component does not rerun the check, while presses, releases,
            // clicks and key events do.
            MouseEvent.MOUSE_ENTERED, MouseEvent.MOUSE_EXITED -> return@AWTEventListener
        }
        updateOkEnabled()
    }

    private fun bindKeyActions() {
        SwingUtil.bindKeyActionOnComponent(buttonPanel, ::handleESCKey)
    }

    private fun handleESCKey(e: ActionEvent?) {
        cancel()
    }

    private var onCancel: (() -> Unit)? = null

    fun setOnCancel(o: () -> Unit) {
        onCancel = o
    }

    private var cancelled: Boolean = false

    fun cancel() {
        // A subclass can veto by overriding canCancel, and then nothing happens at all.
        if (!canCancel()) return

        cancelled = true
        // The callback runs after dispose, so it sees the dialog already closed.
        dispose()

        onCancel?.invoke()
    }

    protected open fun canCancel(): Boolean {
        return true
    }

    private var confirmAction: (() -> Unit)? = null

    /**
     * setOnConfirm, onConfirm and setOnOk share this one slot, so the last one set wins.
     */
    fun setOnConfirm(q1: () -> Unit) {
        confirmAction = q1
    }

    fun onConfirm(f: () -> Unit) = setOnConfirm(f)

    fun setOnOk(f: () -> Unit) = setOnConfirm(f)

    /** The JDialog ([dialog]), as a property and as a function. */
    val jDialog: JDialog
        @JvmName("jDialogValue") get() = dialog

    fun jDialog(): JDialog = dialog

    fun getJDialog(): JDialog = dialog

    /** Closes the dialog as cancelled ([cancel]). */
    fun onCancel() = cancel()
    @JvmName("dialogFunc")
    fun getDialog(): JDialog = dialog

    /** Checks the OK state again and lays out and repaints the dialog after its content changed. */
    fun refresh() {
        updateOkEnabled()
        dialog.revalidate()
        dialog.repaint()
    }

    @JvmName("isConfirmedValue")
    fun isConfirmed(): Boolean = isConfirmed

    fun confirm() {
        // confirmed is set only after canConfirm passes, and disposing comes before the callback,
        // as in cancel.
        if (!canConfirm()) return

        confirmed = true
        dispose()

        confirmAction?.invoke()
    }

    /**
     * Override to keep the dialog open when OK is pressed.
     */
    protected open fun canConfirm(): Boolean {
        return true
    }

}
