/*
 * Builds an OK/Cancel dialog around a CTemplatePane and shows it in a new CDialog on every
 * showDialog call. The constructor creates the root pane, the template pane and an overlay title
 * label once. DialogSettings.apply then binds each CDialog to them, wires the resize, open, close
 * and closing handlers, adds the buttons the first time, and packs and fixes the minimum size.
 * While the window is open, a toolkit-wide AWT listener re-evaluates the OK enable condition;
 * closing removes it. confirm sets confirmed, runs the optional onConfirm callback and disposes,
 * while cancel only disposes.
 */
package com.telvifen.ui.window

import com.telvifen.type.CColor
import com.telvifen.type.CRect
import com.telvifen.ui.CWidget
import com.telvifen.ui.alignment.VerticalAlignment
import com.telvifen.ui.border.CEmptyBorder
import com.telvifen.ui.container.CLayeredPane
import com.telvifen.ui.container.CRootPane
import com.telvifen.ui.container.CTemplatePane
import com.telvifen.ui.control.CButton
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.event.CAction
import com.telvifen.util.GuiUtils
import com.telvifen.util.Profiler
import com.telvifen.util.log.AppLogger

import java.awt.AWTEvent
import java.awt.Toolkit
import java.awt.Window
import java.awt.event.AWTEventListener
import java.awt.event.ActionEvent
import java.awt.event.MouseEvent

import jp.lanlanex.ui.layout.ButtonLayout
import jp.lanlanex.util.SwingUtil
import jp.lanlanex.util.AppDirs

import kotlin.jvm.functions.Function0

/**
 * @see CDialog
 */
@Deprecated("##COR3-0295")
open class Dialog2 {
    /**
     * Holds the Cancel button created in apply; setEnabled and apply tie its visibility to the
     * enabled flag.
     */
    private var extraButton: CButton? = null

    /**
     * Set after the first apply. Later showDialog calls reuse the same template pane, so this
     * stops a second pair of buttons from being added.
     */
    private var buttonsAdded = false

    protected lateinit var titleLabel: CLabel

    private val settings = DialogSettings()

    inner class DialogSettings {

        private var title = "Untitled Dialog"

        private var defaultButton = false

        fun setTitle(title: String) {
            this.title = title
        }

        fun setDefaultButton(value: Boolean) {
            this.defaultButton = value
        }

        // Runs once per showDialog with a freshly created CDialog, whose content pane is the same
        // CRootPane every time.
        fun apply(dialog: CDialog, packs: Boolean, minimize: Boolean) {
            dialog.setTitle(title)
            dialog.setOnComponentResized { e -> this@Dialog2.updateSize() }
            dialog.setContentPane(this@Dialog2.getRootPane())
            dialog.setOnWindowOpened { e -> this@Dialog2.onOpen() }
            dialog.setOnWindowClosed { e -> this@Dialog2.onClose() }
            // OK, Cancel
            dialog.setOnWindowClosing { e ->
                if (!this@Dialog2.isEnabled()) {
                    // The closing handler confirms only while the dialog is disabled. An enabled
                    // dialog is disposed by the close operation set below, and confirmed stays
                    // false.
                    this@Dialog2.confirm()
                }
            }

            dialog.setDefaultCloseOperation(CFrame.CloseOperation.DISPOSE_ON_CLOSE)

            // Button order follows AppDirs.isCancelFirst: Cancel then OK when true, OK then Cancel
            // otherwise. Both buttons get the same defaultButton flag.
            if (this@Dialog2.buttonsAdded) {
                // The OK and Cancel buttons are already on the pane from an earlier showDialog.
            } else if (AppDirs.isCancelFirst()) {
                this@Dialog2.extraButton = getTemplatePaneOf(this@Dialog2).addButton(
                    cancelAction,
                    CTemplatePane.ButtonRole.CANCEL, defaultButton
                )
                getTemplatePaneOf(this@Dialog2).addButton(
                    okAction,
                    CTemplatePane.ButtonRole.OK,
                    defaultButton
                )
            } else {
                getTemplatePaneOf(this@Dialog2).addButton(
                    okAction,
                    CTemplatePane.ButtonRole.OK,
                    defaultButton
                )

                this@Dialog2.extraButton = getTemplatePaneOf(this@Dialog2).addButton(
                    cancelAction,
                    CTemplatePane.ButtonRole.CANCEL, defaultButton
                )
            }
            this@Dialog2.buttonsAdded = true
            // Applies the current enabled flag to the Cancel button, which covers a setEnabled
            // call made before the button existed.
            extraButton?.setVisible(isEnabledFlagOf(this@Dialog2))
            dialog.revalidate()
            // This replaces the dispose setting made above: the window close button does not dispose
            // a disabled dialog; the closing handler confirms it instead.
            dialog.setDefaultCloseOperation(
                if (isEnabled()) CFrame.CloseOperation.DISPOSE_ON_CLOSE else CFrame.CloseOperation.DO_NOTHING_ON_CLOSE
            )

            // Packはオプション
            if (packs) {
                Profiler.start("pack")
                dialog.pack()
                Profiler.end("pack", 100)
            }
            if (minimize) {
                // 最小サイズを現在のサイズに固定する
                dialog.getJWindow().setMinimumSize(dialog.getSize().getDimension())
            }
        }
    }

    var confirmed: Boolean = false
        private set

    private val versionId: Long = 1L

    /**
     * Kotlin runs all property initializers before the body of this secondary constructor.
     * templatePane, rootPane and both actions therefore already exist when initComponents uses
     * them.
     */
    constructor(title: String = "Untitled", defaultButton: Boolean = true) {
        this.settings.setTitle(title)

        this.settings.setDefaultButton(defaultButton)

        initComponents()
    }

    fun isEnabled(): Boolean {
        return this.enabled
    }

    fun getExtraButton(): CButton? {
        return this.extraButton
    }

    fun setExtraButton(b: CButton?) {
        this.extraButton = b
    }

    private var dialogBox: ButtonLayout? = null

    /**
     * ダイアログを表示する
     */
    fun showDialog(
        parent: Window? = GuiUtils.getMainCFrame()?.getJWindow(),
        packs: Boolean = true,
        minimize: Boolean = true,
        boundsKey: BoundsKeyManager.BoundsKey
    ) {
        // With a parent window, the dialog is created with that parent; without one, it is
        // application modal.
        this.dialogFrame = parent?.let {
            CDialog(parent)
        } ?: run {
            // 親ウィンドウなしの場合はアプリケーションモーダル
            CDialog(null as WindowOwner?, modality = WindowModality.APPLICATION_MODAL)
        }
        val h_dialog = this.dialogFrame!!

        // 設定設置。
        settings.apply(h_dialog, packs, minimize)

        WindowShowHelper.showAtBounds(h_dialog, boundsKey, parent)
    }

    /**
     * ダイアログフレーム
     */
    private var dialogFrame: CDialog? = null

    private var mainWidget: CWidget? = null

    fun setMainWidget(mainWidget: CWidget?) {
        this.mainWidget = mainWidget
        // The widget also becomes the template pane's main panel, whose size updateSize copies to
        // the title label.
        this.templatePane.mainPanel = mainWidget
    }

    /**
     * 初期設定中はtrue
     */
    private var initializing = false

    private var templatePane: CTemplatePane = CTemplatePane()

    private val rootPane = CRootPane()

    private fun getTemplatePane(): CTemplatePane {
        return templatePane
    }

    private fun getRootPane(): CRootPane {
        return this.rootPane
    }

    /**
     * タイトル等の初期化
     *
     *
     * templatePaneの設定
     */
    private fun initComponents() {
        titleLabel = CLabel()
        titleLabel.setTextColor(CColor.Companion.defaultTextColor())

        titleLabel.setVerticalAlignment(VerticalAlignment.BOTTOM)
        titleLabel.setBorder(CEmptyBorder(5, 5))

        // Registers an action on the template pane that cancels the dialog through cancelOnEnter.
        SwingUtil.registerAction(templatePane.getJComponent()) { e -> cancelOnEnter(this, e) }

        // コンテントに設定
        this.initializing = true
        rootPane.setContentPane(this.templatePane)

        // サイズ設定
        val sPane = rootPane.getLayeredPane()

        updateSize()
        sPane.add(titleLabel)
        sPane.setLayer(titleLabel, CLayeredPane.Layer.Overlay)
        this.initializing = false
    }

    /**
     * Sizes the overlay title label to the main panel's width and height. It runs at construction
     * and on every resize of the dialog.
     */
    private fun updateSize() {
        val pWidth = templatePane.mainPanelWidth
        val pHeight = templatePane.mainPanelHeight

        titleLabel.setRect(CRect(0, 0, pWidth, pHeight))
    }

    private var enabled: Boolean = true

    private var enabledFlag: Boolean = true

    /**
     * 有効状態を設定する。
     */
    fun setEnabled(e: Boolean) {
        // Also disables the Cancel action and hides the Cancel button if it exists. apply reads
        // this state at the next showDialog to choose the close operation.
        this.enabled = e
        this.cancelAction.setEnabled(e)
        this.enabledFlag = e

        extraButton?.setVisible(e)
    }

    /** OK有効判定関数  */
    private var enableCondition: Function0<Boolean>? = null

    fun getOkAction(): CAction {
        return this.okAction
    }

    fun getCancelAction(): CAction {
        return cancelAction
    }

    /**
     * OK / Cancel アクション
     */
    private var okAction: CAction = CAction("OK") { e -> this.confirm() }

    private val cancelAction = CAction("Cancel") { e ->
        AppLogger.debug("okc")
        this.cancel()
    }

    /**
     * 有効状態を諸々反映する
     */
    fun updateOkState() {
        // Returns early while no dialog is visible, so the global listener has no effect between
        // showings. When enableCondition is set, OK is enabled exactly when it returns true.
        val targetFrame = dialogFrame
        if (targetFrame == null || !targetFrame!!.isVisible()) {
            return
        }

        if (null != enableCondition) {
            this.okAction.setEnabled(this.enableCondition!!.invoke())
        }
    }

    /**
     * ウィンドウが開いた時
     */
    private fun onOpen() {
        // 有効判定を反映
        updateOkState()

        // Runs on each window open, so every showDialog registers this action again on the same
        // template pane.
        installKeyHandler()

        // The listener is added to the default Toolkit. It therefore receives key, mouse, wheel
        // and action events from every window of the application, not only this dialog.
        Toolkit.getDefaultToolkit()
            .addAWTEventListener(
                globalListener,
                AWTEvent.KEY_EVENT_MASK or AWTEvent.MOUSE_MOTION_EVENT_MASK or AWTEvent.MOUSE_EVENT_MASK or
                    AWTEvent.ACTION_EVENT_MASK or AWTEvent.MOUSE_WHEEL_EVENT_MASK
            )
    }

    /**
     * ウィンドウが閉じた時
     */
    private fun onClose() {
        // Pairs with the add in onOpen, so the listener stays registered only while this dialog's
        // window is open.
        Toolkit.getDefaultToolkit().removeAWTEventListener(globalListener)
    }

    /** 追加処理  */
    private var onConfirm: Function0<Unit>? = null

    /**
     * OKの有効状態を監視するリスナ
     */
    private val globalListener = object : AWTEventListener {
        override fun eventDispatched(e: AWTEvent) {
            when (e.getID()) {
                // Mouse enter and exit events are ignored; every other event in the registered
                // mask triggers updateOkState.
                MouseEvent.MOUSE_ENTERED, MouseEvent.MOUSE_EXITED -> {
                    return
                    // マウスの出入りは無視する
                }

                else ->                     // それ以外のイベントでOKの有効状態を更新
                    updateOkState()
            }
        }
    }

    fun cancel() {
        AppLogger.debug("cancel Pressed")
        dialogFrame?.dispose()
    }

    /**
     * OK -Action
     */
    fun confirm() {
        // When canConfirm returns false, the dialog stays open and confirmed is unchanged.
        if (!canConfirm()) {
            return
        }

        // 確定を有効にする。
        this.confirmed = true

        // onConfirm runs after confirmed is set and before dispose, so it sees isConfirmed as true
        // while the window still exists.
        onConfirm?.invoke()
        dialogFrame?.dispose()
    }

    /**
     * The JvmName avoids a JVM signature clash with the setter Kotlin generates for the confirmed
     * property, which would also be named setConfirmed.
     */
    @JvmName("setConfirmedFlag")
    fun setConfirmed(value: Boolean) {
        this.confirmed = value
    }

    fun isConfirmed(): Boolean = confirmed

    fun dispose() {
        dialogFrame?.dispose()
    }

    /**
     * ダイアログを表示する ([useDarkRim] の縁取りはウィンドウ側の見た目に任せる)
     */
    fun show(parent: Window?, useDarkRim: Boolean, key: BoundsKeyManager.BoundsKey) {
        // Delegates to showDialog with packing and minimum-size fixing left at their defaults.
        showDialog(parent, boundsKey = key)
    }

    /**
     * 確定可能か判定する。
     */
    protected fun canConfirm(): Boolean {
        return true
    }

    /**
     * キー変換ハンドラを設定する。
     */
    private fun installKeyHandler() {
        SwingUtil.registerComponentAction(templatePane.getJComponent()) { e -> cancelOnEscape(this, e) }
    }

    companion object {
        /**
         * 確定なし
         */
        private fun cancelOnEscape(d: Dialog2, e: ActionEvent?) {
            // Both companion handlers just call cancel, so either registered action disposes the
            // dialog without setting confirmed.
            d.cancel()
        }

        /**
         * 取り消し
         */
        private fun cancelOnEnter(d: Dialog2, e: ActionEvent?) {
            d.cancel()
        }

        private fun getTemplatePaneOf(d: Dialog2): CTemplatePane {
            return d.getTemplatePane()
        }

        private fun isEnabledFlagOf(d: Dialog2): Boolean {
            return d.enabledFlag
        }
    }
}
