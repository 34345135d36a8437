/*
 * Shows a color swatch button that, when clicked while enabled, opens a color chooser and passes
 * each color the user picks to the button and to one color-changed callback. If the top window is
 * a modal Dialog or isAutoClose is false, a titled blocking dialog is used, and cancelling it
 * restores the color held when the popup opened. Otherwise an untitled dialog is used, and no
 * color is restored.
 */
package com.telvifen.ui.control

import app.text.Messages
import com.telvifen.type.CColor
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.event.AdjustableValue
import com.telvifen.ui.event.AdjustingState
import com.telvifen.ui.event.AdjustmentPhase
import com.telvifen.ui.window.colorChooser.CColorChooser
import com.telvifen.util.DebugUtil
import com.telvifen.util.GuiUtils
import jp.lanlanex.ui.event.ColorChangeEvent
import jp.lanlanex.ui.event.ColorChangeListener
import java.awt.Dialog

class CColorChooserButton() : CColorButton() {

    /**
     * There is a single callback slot; while it is null, fireColorChangedEvent does nothing and
     * never reverts the color.
     */
    private var colorChangedFunc: ((AdjustableValue<CColor>) -> Unit)? = null

    /**
     * This block runs before title, useAlpha, isAutoClose and onPopupFunc are initialized, because
     * they are declared below it, so initGui must only register listeners and must not read those
     * fields.
     */
    init {
        DebugUtil.assertTrue { jComponent != null }

        initGui()
    }

    var title: String = Messages.instance.translate("COR3-0249")
    var useAlpha = true

    var isAutoClose = true
    var onPopupFunc: (() -> Unit)? = null

    constructor(color: CColor): this() {
        this.color = color
    }

    constructor(title: String): this() {
        this.title = title

    }

    fun initGui() {
        jAbstractButton.addActionListener {
            if (isEnabled) {
                popupColorChooser()
            }
        }
    }

    fun popupColorChooser() {
        // This snapshot is taken before any listener callback assigns color; it is the old value
        // of every event from this popup and the value restored on cancel.
        val orig: CColor = color.copyDeep()

        val window = GuiUtils.getTopWindow()

        val parentDialog = window as? Dialog

        // This is false when there is no top window or it is not a Dialog, so only an open modal
        // dialog forces the blocking path.
        val isModal = parentDialog?.isModal ?: false

        if (!isAutoClose || isModal) {
            // 実行するたびにメインスレッドが止まるモード（modalダイアログを使う）
            onPopupFunc?.invoke()
            val newColor = CColorChooser.openDialogWithTitle(
                jColorButton,
                CColor(jColorButton.color),
                title,
                object : ColorChangeListener {
                    override fun valueChanged(event: ColorChangeEvent) {
                        val newColor = (event.value as CColor)
                        color = newColor
                        val state = AdjustingState.resolveAdjustingState(this@CColorChooserButton, event.isAltDown)

                        fireColorChangedEvent(newColor, orig, state)
                    }
                },
                useAlpha
            )

            if (newColor == null) {
                // 選択ダイアログがキャンセルされたときは、元に戻して終了
                color = orig

                fireColorChangedEvent(color, orig, AdjustmentPhase.UPDATED_DIRECTLY)
            }
        } else {
            // ダイアログを表示（実行時にはメインスレッドのロックなし）
            // ユーザーが選択ダイアログで選択すると、フォームの色はクリックすると変わっていく
            onPopupFunc?.invoke()
            // The return value is ignored here, so there is no cancel handling, and the button
            // keeps the last color reported through the listener.
            CColorChooser.openDialog(
                jColorButton,
                CColor(jColorButton.color),
                object : ColorChangeListener {
                    override fun valueChanged(event: ColorChangeEvent) {
                        val newColor = (event.value as CColor)
                        color = newColor
                        val state = AdjustingState.resolveAdjustingState(this@CColorChooserButton, event.isAltDown)

                        fireColorChangedEvent(newColor, orig, state)
                    }
                },
                this.useAlpha
            )
        }
    }

    override fun toString(): String {
        return "CColorButton( c='${jColorButton.color}' ) "
    }

    fun setOnColorChanged(func: (AdjustableValue<CColor>) -> Unit) {
        this.colorChangedFunc = func
    }

    /**
     * After the callback runs, a true isChanged on the event sets the button back to old, the
     * snapshot from popup time; with no callback, the event is never built.
     */
    fun fireColorChangedEvent(value: CColor, old: CColor, state: AdjustmentPhase) {
        if (this.colorChangedFunc == null) {
            return
        }

        val ev= AdjustableValue(this, value, old, state)

        colorChangedFunc?.invoke(ev)

        if (ev.isChanged) {
            color = old
        }
    }

    fun setOnPopup(func: () -> Unit) {
        this.onPopupFunc = func
    }


    companion object {

        @JvmStatic
        fun main(args: Array<String>) {

            DebugUtil.autoTerminate()
            CHBox().apply {
                + CVBox().apply {
                    + CColorChooserButton(CColor.defaultColor())
                }
            }.showDebug("hello frame")
        }
    }
}
