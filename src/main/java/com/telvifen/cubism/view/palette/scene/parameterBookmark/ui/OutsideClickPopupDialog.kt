/*
 * Shows a modeless, undecorated, non-focusable dialog that disposes itself when the user presses
 * the mouse outside it or when its window events report no opposite window. The AWT event listener
 * is registered globally on the Toolkit when the window opens. It is removed when the window
 * closes, or just before the listener disposes the dialog. isPinned stops all closing, and isArmed
 * makes the listener skip exactly one dispatched event.
 */
package com.telvifen.cubism.view.palette.scene.parameterBookmark.ui

import com.telvifen.ui.window.CDialog
import com.telvifen.ui.window.CWindow
import com.telvifen.ui.window.WindowModality
import com.telvifen.util.ResourceUtils

import java.awt.AWTEvent
import java.awt.Component
import java.awt.Toolkit
import java.awt.event.AWTEventListener
import java.awt.event.MouseEvent
import java.awt.event.WindowEvent

/**
 * 外側クリックで閉じるポップアップ（ダイアログ）を表現するクラス。
 */
open class OutsideClickPopupDialog(
    /**
     * 親ウインドウ
     */
    parent:CWindow? = null
) : CDialog(parent, modality = WindowModality.MODELESS) {

    /**
     * trueなら、ピンどめされ消えない状態をあらわす。
     */
    var isPinned: Boolean = false
        set(value) {
            field = value

            // 条件を満たす環境でのみ最前面表示を切り替える
            if (ResourceUtils.isMacFlagJ) {
                // Always-on-top follows the pin state only when this flag is set; otherwise
                // pinning only stops the listener from closing the dialog.
                this.isAlwaysOnTop = value
            }
        }

    /**
     * trueなら、次のイベントを一度だけ無視する。
     */
    var isArmed: Boolean = false

    /**
     * The open handler reads clickListener only when the window opens, after construction has
     * finished, so the listener declared below this block is initialized by then.
     */
    init {
        // 外枠なし
        jDialog.isUndecorated = true

        // フォーカスを受け取らないウインドウにする
        jDialog.focusableWindowState = false

        // ダイアログを開いたらイベントの監視を始める
        this.setOnWindowOpened {
            Toolkit.getDefaultToolkit().addAWTEventListener(
                clickListener,
                AWTEvent.MOUSE_EVENT_MASK
            )
            // Adding the same listener again with another mask joins that mask to its existing
            // registration, so the single remove call below unregisters both mouse and window
            // events.
            Toolkit.getDefaultToolkit().addAWTEventListener(
                clickListener,
                AWTEvent.WINDOW_EVENT_MASK
            )
        }
        this.setOnWindowClosed {
            Toolkit.getDefaultToolkit().removeAWTEventListener(clickListener) // 閉じたら解除
        }
    }

    /**
     * マウスが押された場合やウインドウのイベントを受けた場合に処理する。
     */
    private val clickListener = object : AWTEventListener {
        /**
         * マウスが押されたら、そのコンポーネントが自身の中になければ、ダイアログを閉じる
         */
        override fun eventDispatched(ev: AWTEvent)
        {
            // Any event under the two masks is consumed here, not only a press: the first move,
            // release or window event after arming is the one skipped.
            if (isArmed) {
                isArmed = false
                return
            }
            if (isPinned) return  // ピンどめされているときはなにもしない

            try {
            if (ev.id == MouseEvent.MOUSE_PRESSED) {
                val mouseEv = ev as? MouseEvent ?: return
                val clickedComponent = mouseEv.component
                if (!this@OutsideClickPopupDialog.isInside(clickedComponent)){
                    Toolkit.getDefaultToolkit().removeAWTEventListener(this) // 閉じたら解除
                    this@OutsideClickPopupDialog.dispose()
                } } else if (ev.id ==  WindowEvent.WINDOW_STATE_CHANGED || ev.id == WindowEvent.WINDOW_LOST_FOCUS) {
                val focusEv = ev as? WindowEvent ?: return
                // For focus events a null opposite window means focus left to no window of this
                // application; WINDOW_STATE_CHANGED never has an opposite window, so any state
                // change closes the dialog.
                if (focusEv.oppositeWindow == null) {
                    Toolkit.getDefaultToolkit().removeAWTEventListener(this) // 閉じたら解除
                    this@OutsideClickPopupDialog.dispose()
                }
            }
            } catch (ce: kotlin.Throwable) {
                // Failures are printed rather than thrown, so the global event dispatch goes on
                // even when handling fails.
                ce.printStackTrace()
            }
        }
    }

    /**
     * ダイアログ内にcomponentが含まれるならtrue.そうでないならfalse.
     */
    private fun isInside(component: Component) : Boolean {
        // A component in another window is neither the dialog nor its descendant, so presses there
        // count as outside.
        return this.jDialog == component || this.jDialog.isAncestorOf (component)
    }

    companion object
}
