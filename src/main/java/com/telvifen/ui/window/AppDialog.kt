/*
 * Wraps a CDialog as a dialog whose content is a CTemplatePane holding a main widget, optional OK
 * and Cancel buttons and tool items, and lets Boolean callbacks decide when it closes. Each
 * constructor runs initialize, which wires the window's opened, closing and closed hooks here, and
 * registers with AutoReloader a callback that reruns initialize. The OK button, the Cancel button,
 * the close box and the ESC key each ask their own callback, falling back to closeCondition or to
 * true, and dispose the dialog on true. While okEnabledCondition is set, a toolkit-wide listener
 * recomputes OK's enabled state on input events. Builder adds the buttons only in build.
 */
package com.telvifen.ui.window

import com.telvifen.type.CFont
import com.telvifen.ui.CWidget
import com.telvifen.ui.container.CRootPane
import com.telvifen.ui.container.CSpacer
import com.telvifen.ui.container.CTemplatePane
import com.telvifen.ui.control.CButton
import com.telvifen.ui.event.CAction
import com.telvifen.util.AutoReloader
import com.telvifen.util.DebugUtil
import com.telvifen.util.FontFactory
import com.telvifen.util.ResourceUtils
import jp.lanlanex.util.SwingUtil
import java.awt.AWTEvent
import java.awt.Toolkit
import java.awt.Window
import java.awt.event.AWTEventListener
import java.awt.event.ActionEvent
import java.awt.event.MouseEvent

/**
 * OK・キャンセルボタンを持つダイアログ
 */
open class AppDialog {
    /**
     * The root pane becomes the dialog's content pane and holds templatePane; both links are set
     * in initialize.
     */
    val rootPane: CRootPane = CRootPane()
    val templatePane = CTemplatePane()

    /**
     * The getter is renamed on the JVM because getDialog() below would clash with the generated
     * property getter.
     */
    val dialog: CDialog
        @JvmName("dialogValue") get

    fun getDialog(): CDialog = dialog

    private val closeEnabled = true

    /**
     * OKボタン押下時、trueになっていないとAppDialogを閉じない
     */
    var okCondition: (() -> Boolean)? = null

    /**
     * cancelボタン押下時、trueになっていないとAppDialogを閉じない
     */
    var closeCondition: (() -> Boolean)? = null

    /**
     * nullでない場合、Toolkitにイベントリスナーが登録され、
     * 毎回AWTイベントが発生する毎にcallbackが起動される。
     * プライマリボタン自身を無効化する機能を持つ。
     */
    var okEnabledCondition: (() -> Boolean)? = null
        set(value) {
            field = value
            // Assigning null removes the toolkit listener and re-enables OK. Any non-null value
            // installs the listener at once, even before the dialog is shown; updateOkButton then
            // does nothing until the dialog is visible.
            if (value == null) {
                removeEventListener()
            } else {
                installEventListener()
            }
        }

    /**
     * windowClosingに入ったときに呼ばれる追加callback
     * trueになったときだけwindowが閉じられる。
     * 閉じるボタン(x)を押されたときに呼ばれる。
     */
    var windowClosingCondition: (() -> Boolean)? = null

    /**
     * ESCキーを押されたときに呼ばれる追加callback
     * nullの場合はcloseConditionが使われる。
     */
    var cancelCondition: (() -> Boolean)? = null

    /**
     * These are read only when addOkButton or addCancelButton runs, so changing them afterwards
     * does not affect a button already added.
     */
    var okFocusable = true
    var cancelFocusable = true

    /**
     * ウインドウを閉じるときに呼ばれる
     */
    var onClosed: (() -> Unit)? = null

    /**
     * ウインドウを開くときに呼ばれる
     */
    private var onOpened: (() -> Unit)? = null

    /**
     * Registered with the default Toolkit, so it receives events from every window in the
     * application, not just this dialog; updateOkButton drops them while this dialog is hidden.
     */
    private val eventListener = object : AWTEventListener {
        override fun eventDispatched(event: AWTEvent) {
            when (event.id) {
                MouseEvent.MOUSE_ENTERED, MouseEvent.MOUSE_EXITED -> {
                    // マウスの出入りでは更新しない
                }
                else -> {
                    // ほかのイベントが発生するたびにOKボタンの状態を更新する。
                    updateOkButton()
                }
            }
        }
    }

    /**
     * Set only by addOkButton. It stays null when no OK button was added, and then updateOkButton
     * and the enable calls do nothing.
     */
    var okButton: CButton? = null
        private set

    var cancelButton: CButton? = null
        private set

    /**
     * Calls initialize once, then registers a reload callback that runs initialize again on the
     * same dialog; the owner may be null.
     */
    constructor(aOwner: CWindow?) {
        dialog = CDialog(aOwner)
        initialize()
        AutoReloader.addAutoReloadObject2(this) { initialize() }
    }

    constructor(aOwner: Window) {
        dialog = CDialog(aOwner)
        initialize()
        AutoReloader.addAutoReloadObject2(this) { initialize() }
    }

    /**
     * 何度も呼ばれる可能性があるので、イベントリスナーや他オブジェクトの登録、生成をしてはいけない。
     */
    protected open fun initialize() {
        // DialogCloseCheck is handed to DebugUtil; it reports whether this code runs on the
        // event-dispatch thread.
        DebugUtil.checkCondition(DialogCloseCheck)
        // The close box must not dispose the window by itself, so that onWindowClosing can veto
        // the close through the callbacks.
        dialog.defaultCloseOperation = CFrame.CloseOperation.DO_NOTHING_ON_CLOSE
        dialog.setOnWindowOpened { onWindowOpened() }
        dialog.setOnWindowClosing { onWindowClosing() }
        dialog.setOnWindowClosed { onWindowClosed() }
        dialog.contentPane = rootPane
        rootPane.contentPane = templatePane
    }

    fun setTitle2(aTitle: String) {
        dialog.title = aTitle
    }

    fun setButtonFocusable(aFlag: Boolean) {
        templatePane.setButtonFocusable(aFlag)
    }

    /** [getMainWidget] / [setMainWidget] as a property. */
    var mainWidget: CWidget?
        @JvmName("mainWidgetValue") get() = getMainWidget()
        /**
         * The accessors carry their own JVM names because getMainWidget and setMainWidget already
         * have the signatures they would generate.
         */
        @JvmName("setMainWidgetValue") set(v) {
            setMainWidget(v)
        }

    /** OKで閉じてよいか ([okCondition]) */
    @JvmName("setOkConditionFunc")
    fun setOkCondition(f: () -> Boolean) {
        // This setter and the two below carry @JvmName because the okCondition, closeCondition and
        // okEnabledCondition properties already generate setters with the same JVM signatures.
        okCondition = f
    }

    /** キャンセル・閉じるボタンで閉じてよいか ([closeCondition]) */
    @JvmName("setCloseConditionFunc")
    fun setCloseCondition(f: () -> Boolean = { true }) {
        // Called with no argument, Cancel closes unconditionally, and so do ESC and the close box
        // unless their more specific callbacks are set.
        closeCondition = f
    }

    /** OKボタンを押せる間 ([okEnabledCondition]) */
    @JvmName("setOkEnabledConditionFunc")
    fun setOkEnabledCondition(f: (() -> Boolean)?) {
        // Passing null goes through the okEnabledCondition setter and removes the listener.
        okEnabledCondition = f
    }

    fun show() = showDialog()

    /**
     * Uses the bounds kept under aKey with no owner window; see show2.
     */
    fun show(aKey: BoundsKeyManager.BoundsKey) = show2(aKey)

    /** Shows the dialog at the bounds last kept under [aKey]. */
    fun showWithBounds(aKey: BoundsKeyManager.BoundsKey) = show(aKey)

    fun getMainWidget(): CWidget? {
        return templatePane.mainPanel
    }

    fun setMainWidget(aWidget: CWidget?) {
        templatePane.mainPanel = aWidget
    }

    fun revalidateContent() {
        templatePane.revalidate()
    }

    fun pack() {
        dialog.pack()
    }

    fun showDialog() {
        WindowShowHelper.show(dialog)
    }

    /**
     * When aWindow is given it becomes the owner used for positioning; otherwise the helper's
     * default null owner applies.
     */
    fun show2(aKey: BoundsKeyManager.BoundsKey,
              aWindow: Window? = null) {
        if (aWindow != null) {
            WindowShowHelper.showAtBounds(dialog, aKey, aWindow)
        } else {
            WindowShowHelper.showAtBounds(dialog, aKey = aKey)
        }
    }

    fun dispose() {
        dialog.dispose()
    }

    /** ダイアログを隠す（破棄はしない。show で再び表示できる） */
    fun close() {
        // Unlike the OK, Cancel, ESC and close-box paths, which all call dispose, this only hides
        // the dialog.
        dialog.jDialog.isVisible = false
    }

    /**
     * ウインドウが開いたときに呼ばれる
     */
    protected open fun onWindowOpened() {
        // The ESC binding is registered each time the window opens. It calls handleEscape, which
        // checks cancelCondition and then closeCondition.
        SwingUtil.registerEscapeAction(templatePane.jComponent) { aE -> handleEscape(this, aE) }
        // Re-installs the listener that onWindowClosed removed, so a dialog that opens again still
        // tracks okEnabledCondition.
        if (okEnabledCondition != null) {
            installEventListener()
        }
        onOpened?.invoke()
    }

    protected open fun onWindowClosing() {
        if (!closeEnabled) {
            return
        }
        // Example: with only closeCondition set and returning false, clicking the close box leaves
        // the dialog open. With no callbacks set at all, it disposes.
        val condition = this.windowClosingCondition
                ?: this.closeCondition
                ?: { true }
        if (condition()) {
            dialog.dispose()
        }
    }

    protected open fun onWindowClosed() {
        // Removing the listener also re-enables OK, so a reused dialog does not start with a stale
        // disabled button.
        removeEventListener()
        this.onClosed?.invoke()
    }

    /**
     * OKボタンの有効状態をokEnabledConditionの結果に合わせる。
     */
    protected open fun updateOkButton() {
        // Toolkit events from other windows keep arriving while this dialog is hidden; they are
        // ignored here.
        if (!dialog.isVisible) {
            return
        }
        val button = okButton ?: return
        val condition = okEnabledCondition ?: return
        button.isEnabled = condition()
    }

    protected fun installEventListener() {
        // Prevents adding the listener twice, since both the property setter and onWindowOpened
        // call this.
        if (isEventListenerInstalled()) {
            return
        }
        // 一度ボタンを押せるようにしておく
        okButton?.isEnabled = true
        // Right after enabling, the button takes the condition's result, but only if the dialog is
        // already visible.
        updateOkButton()
        // Key, mouse, mouse-motion, action and wheel events reach the listener. The listener
        // itself skips mouse entered and exited events.
        Toolkit.getDefaultToolkit().addAWTEventListener(eventListener, AWTEvent.KEY_EVENT_MASK or AWTEvent.MOUSE_EVENT_MASK or AWTEvent.MOUSE_MOTION_EVENT_MASK or AWTEvent.ACTION_EVENT_MASK or AWTEvent.MOUSE_WHEEL_EVENT_MASK)
    }

    protected fun removeEventListener() {
        Toolkit.getDefaultToolkit().removeAWTEventListener(eventListener)
        okButton?.isEnabled = true
    }

    protected fun isEventListenerInstalled(): Boolean {
        return Toolkit.getDefaultToolkit().getAWTEventListeners().contains(eventListener)
    }

    protected fun addOkButton(aLabel: String = "OK"): CButton {
        // The condition is read when the button fires, not when it is added, so later changes to
        // okCondition apply; a null condition closes at once.
        val action = CAction("OK") {
            val okCondition = this@AppDialog.okCondition
            val ok = okCondition == null || okCondition()
            if (ok) {
                dialog.dispose()
            }
        }
        val button = templatePane.addButton(action, role = CTemplatePane.ButtonRole.OK, enableDefaultButtonAction = true)
        button.jButton.isFocusable = okFocusable
        button.text = aLabel
        this.okButton = button
        return button
    }

    fun addCancelButton(aLabel: String = "Cancel"): CButton {
        val action = CAction("Cancel") {
            // As with OK, closeCondition is read at click time, and a null value means close.
            val ok = closeCondition == null || closeCondition!!()
            if (ok) {
                dialog.dispose()
            }
        }
        val button = templatePane.addButton(action, role = CTemplatePane.ButtonRole.CANCEL, enableDefaultButtonAction = true)
        button.jButton.isFocusable = cancelFocusable
        button.text = aLabel
        this.cancelButton = button
        return button
    }

    /**
     * aBasePoint is passed to the template pane as the insertion position; the one-argument
     * overload uses 0.
     */
    fun addSpacer(aW: Int, aBasePoint: Int) {
        templatePane.addToolItem(CSpacer(aW), pos = aBasePoint)
    }

    fun addSpacer(aW: Int) {
        addSpacer(aW = aW, aBasePoint = 0)
    }

    fun addRightSpacer(aW: Int) {
        templatePane.addToolItemRight(CSpacer(aW))
    }

    fun addToolItem(aWidget: CWidget, aBasePoint: Int) {
        templatePane.addToolItem(widget = aWidget, pos = aBasePoint)
    }

    fun addToolItem(aWidget: CWidget) {
        addToolItem(aWidget = aWidget, aBasePoint = 0)
    }

    fun addRightToolItem(aWidget: CWidget) {
        templatePane.addToolItemRight(aWidget)
    }

    companion object {
        /**
         * Falls back from cancelCondition to closeCondition to always closing, so setting only
         * closeCondition also governs ESC.
         */
        private fun handleEscape(aWindow: AppDialog, aE: ActionEvent) {
            val condition = aWindow.cancelCondition
                    ?: aWindow.closeCondition
                    ?: { true }
            if (condition()) {
                aWindow.dialog.dispose()
            }
        }
    }

    /**
     * Creates its AppDialog at construction. Title, margin and focusability go to that dialog
     * immediately, while labels and callbacks are stored and turned into buttons only in build.
     */
    class Builder {
        private val window: AppDialog
        /**
         * Applied to each button that build adds; changing it after build has no effect.
         */
        private var fFont: CFont = FontFactory.dialogFont(14)
        private var okCondition: (() -> Boolean)? = null
        private var cancelCondition: (() -> Boolean)? = null
        /**
         * OKボタンを有効にするcondition
         */
        private var okEnabledCondition: (() -> Boolean)? = null
        /**
         * ESCキーを押されたときに呼ばれる追加のcondition
         */
        private var escapeCondition: (() -> Boolean)? = null

        /**
         * The empty default is replaced whenever okButton or cancelButton is called. Those calls
         * are the only way a button gets added.
         */
        private var okLabel: String = ""
        private var cancelLabel: String = ""

        constructor(aOwner: CWindow? = null) {
            window = AppDialog(aOwner)
        }

        constructor(aOwner: Window) {
            window = AppDialog(aOwner)
        }

        fun fontSize(aSize: Int): Builder {
            this.fFont = FontFactory.dialogFont(aSize)
            return this
        }

        fun title(aTitle: String): Builder {
            window.setTitle2(aTitle)
            return this
        }

        fun setTitle(aTitle: String): Builder = title(aTitle)

        fun setFontSize(aSize: Int): Builder = fontSize(aSize)

        fun setOkButton(aLabel: String = "OK", aCondition: (() -> Boolean)?): Builder = okButton(aLabel, aCondition)

        fun setCancelButton(aLabel: String = "Cancel", aCondition: (() -> Boolean)?): Builder = cancelButton(aLabel, aCondition)

        /** An OK button that closes the dialog when [aCondition] holds. */
        fun setOkCondition(aCondition: () -> Boolean): Builder = okButton(aCondition = aCondition)

        /** A cancel button that closes the dialog when [aCondition] holds. */
        fun setCloseCondition(aCondition: () -> Boolean): Builder = cancelButton(aCondition = aCondition)

        /** キャンセルで閉じてよいか ([AppDialog.cancelCondition]) */
        fun setCancelCondition(condition: () -> Boolean): Builder = cancelButton(aCondition = condition)

        /** An OK button that runs [aListener] and closes the dialog. */
        fun setOKListener(aListener: () -> Unit): Builder = okButton(aCondition = {
            aListener()
            true
        })

        /** A button that closes the dialog when [aCondition] holds (the OK button). */
        fun addButton(aLabel: String, aCondition: () -> Boolean): Builder = okButton(aLabel, aCondition)

        fun setOkEnabledCondition(aCondition: (() -> Boolean)?): Builder = okEnabled(aCondition)

        fun setOkFocusable(aFlag: Boolean): Builder {
            window.okFocusable = aFlag
            return this
        }

        /** The margin around the content. */
        fun setMargin(aMargin: Int): Builder {
            window.templatePane.marginInt = aMargin
            return this
        }

        fun create(): AppDialog = build()

        fun buttonFocusable(aFlag: Boolean): Builder {
            window.setButtonFocusable(aFlag)
            return this
        }

        fun okButton(aLabel: String = "OK",
                     aCondition: (() -> Boolean)?): Builder {
            this.okLabel = aLabel
            this.okCondition = aCondition
            return this
        }

        fun cancelButton(aLabel: String = "Cancel",
                         aCondition: (() -> Boolean)?): Builder {
            this.cancelLabel = aLabel
            this.cancelCondition = aCondition
            return this
        }

        /**
         * OKボタンの有効状態を制御するcondition
         */
        fun okEnabled(aCondition: (() -> Boolean)?): Builder {
            this.okEnabledCondition = aCondition
            return this
        }

        fun escape(aCondition: (() -> Boolean)?): Builder {
            this.escapeCondition = aCondition
            return this
        }

        /**
         * Unlike the other setters, this returns Unit and cannot be chained. It must run before
         * build to affect the buttons.
         */
        fun focusable(aOkButton: Boolean,
                      aCancelButton: Boolean) {
            this.window.okFocusable = aOkButton
            this.window.cancelFocusable = aCancelButton
        }

        fun build(): AppDialog {
            // When ResourceUtils.isMacFlagN is set, the cancel button is added before OK; the
            // order of the two calls is the only difference.
            if (ResourceUtils.isMacFlagN) {
                setUpCancelButton()
                setUpOkButton()
            } else {
                setUpOkButton()
                setUpCancelButton()
            }
            // Assigned after the buttons exist, so the setter's installEventListener can reach
            // okButton. A null value removes the listener.
            window.okEnabledCondition = okEnabledCondition
            // Overwrites any earlier cancelCondition. When escape was never called, this becomes
            // null and ESC falls back to closeCondition.
            window.cancelCondition = escapeCondition
            window.revalidateContent()
            return window
        }

        private fun setUpOkButton() {
            // Without a callback no OK button is created, so a label set alone does nothing.
            if (okCondition == null) {
                return
            }
            window.okCondition = okCondition
            val button = window.addOkButton(aLabel = okLabel)
            button.setFont(fFont)
        }

        private fun setUpCancelButton() {
            if (cancelCondition == null) {
                return
            }
            window.closeCondition = cancelCondition
            val button = window.addCancelButton(cancelLabel)
            button.setFont(fFont)
        }

        /** A cancel button that closes the dialog when [aCondition] holds. */
        fun setCancelListener(aCondition: () -> Boolean): Builder = cancelButton(aCondition = aCondition)
    }

    fun setTitle(aTitle: String) = setTitle2(aTitle)

    /**
     * Renamed on the JVM so it does not collide with the getter generated for the okButton
     * property.
     */
    @JvmName("getOkButtonFunc")
    fun getOkButton(): CButton? = okButton

    /** The window of the dialog ([dialog]). */
    fun getDialogWindow(): CDialog = dialog

    /** A button that closes the dialog as Cancel does ([addCancelButton]). */
    fun addCloseButton(aLabel: String = "Close"): CButton = addCancelButton(aLabel)
}
