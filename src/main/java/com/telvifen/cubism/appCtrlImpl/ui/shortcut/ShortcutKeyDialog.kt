/*
 * A dialog that waits for one key combination and turns it into a ShortcutKey. The init block
 * builds the clear and cancel buttons, a message pane and a key listener registered through
 * SwingUtil.addKeyListener. Every exit goes through closeDialog, which removes that listener and
 * hides the window. Afterwards callers read isKeyChanged and getShortcutKey. Cancel and the window
 * close button leave keyChanged false, clear stores an empty key, and an accepted key stores the
 * new one. ShortcutMode decides whether a key with or without modifiers is accepted.
 */
package com.telvifen.cubism.appCtrlImpl.ui.shortcut

import com.telvifen.type.CInsets
import com.telvifen.ui.border.CBevelBorder
import com.telvifen.ui.border.CEmptyBorder
import com.telvifen.ui.container.CBorderPane
import com.telvifen.ui.container.CSimplePane
import com.telvifen.ui.control.CButton
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.window.CDialog
import com.telvifen.ui.window.CDialogBase
import com.telvifen.ui.window.CFrame
import com.telvifen.ui.window.CWindow
import com.telvifen.util.FontFactory
import com.telvifen.util.ResourceUtils
import core.CoreMessages
import java.awt.FlowLayout
import java.awt.event.KeyEvent
import java.awt.event.KeyListener
import jp.lanlanex.util.SwingUtil
import app.text.Messages

/**
 * ショートカットキーを入力するためのダイアログ。
 *
 * キー入力を監視し、入力されたキーから [ShortcutKey] を構築する。
 */
class ShortcutKeyDialog(
    owner: CDialog?,
    private var initialKey: ShortcutKey,
    mode: ShortcutMode
) : CDialogBase(owner as CWindow?, CoreMessages.getString("CORE-0006")) {

    /** 受け付けるキー入力の種類。 */
    enum class ShortcutMode {
        /**
         * NORMAL_SHORTCUT accepts a key pressed with any modifier, or one of reservedKeys alone;
         * SINGLE_KEY, reached through the else branch in onKey, accepts only keys without
         * modifiers; BOTH accepts any key that is not a modifier.
         */
        NORMAL_SHORTCUT,
        SINGLE_KEY,
        BOTH
    }

    private val cancelButton: CButton
    private val clearButton: CButton

    /** 入力結果のショートカットキー。 */
    private lateinit var shortcutKey: ShortcutKey

    /** キーが変更されたかどうか。キャンセル時は false。 */
    private var keyChanged: Boolean = false

    /** キー入力を監視するリスナー。 */
    private val keyListener: KeyListener

    /** 修飾キーなしでも通常のショートカットとして受け付けるキーの一覧。 */
    private val reservedKeys: IntArray = intArrayOf(
        KeyEvent.VK_DELETE,
        KeyEvent.VK_BACK_SPACE,
        KeyEvent.VK_HOME,
        KeyEvent.VK_END,
        KeyEvent.VK_ENTER,
        KeyEvent.VK_PAGE_UP,
        KeyEvent.VK_PAGE_DOWN
    )

    init {
        cancelButton = CButton(Messages.translate("CUBI-1386"))
        clearButton = CButton(CoreMessages.getString("CORE-0005"))
        SwingUtil.disableFocus(clearButton.getJButton())
        SwingUtil.disableFocus(cancelButton.getJButton())
        // The comparison uses equals, so clear is disabled when the initial key has keyCode and
        // modifiers both zero.
        if (initialKey == ShortcutKey()) {
            clearButton.setEnabled(false)
        }

        cancelButton.addOnAction {
            keyChanged = false
            closeDialog()
        }
        clearButton.addOnAction {
            shortcutKey = ShortcutKey()
            keyChanged = true
            closeDialog()
        }

        // ダイアログを閉じる動作を制御し、×でもキャンセル扱いにする。
        setDefaultCloseOperation(CFrame.CloseOperation.DO_NOTHING_ON_CLOSE)
        setOnWindowClosing {
            keyChanged = false
            closeDialog()
        }

        // キー入力からショートカットキーを取得するリスナー。
        keyListener = object : KeyListener {
            // All three event kinds go to onKey; keyTyped events carry VK_UNDEFINED as their key
            // code in AWT, so the undefined-key check below drops them.
            override fun keyTyped(e: KeyEvent) = onKey(e)
            override fun keyReleased(e: KeyEvent) = onKey(e)
            override fun keyPressed(e: KeyEvent) = onKey(e)

            /**
             * キーイベント発生時にショートカットキーを取得する。
             *
             * 修飾キーが単独で押された場合は何もせず次を待つ。
             * Mac では Command キーも修飾キーとして扱う。
             *
             * 受け付けるかどうかは [ShortcutMode] に従って判定する。
             */
            private fun onKey(event: KeyEvent) {
                val modifiers = event.modifiers
                val key = event.keyCode

                // 修飾キーが単体で押された場合は更新せず、次のキーを待つ。
                val modifierKeys = if (ResourceUtils.isMacFlagH) {
                    intArrayOf(
                        KeyEvent.VK_SHIFT,
                        KeyEvent.VK_CONTROL,
                        KeyEvent.VK_ALT,
                        KeyEvent.VK_META
                    )
                } else {
                    intArrayOf(
                        KeyEvent.VK_SHIFT,
                        KeyEvent.VK_CONTROL,
                        KeyEvent.VK_ALT
                    )
                }
                // For example, pressing Ctrl alone gives key VK_CONTROL and returns here; pressing
                // C while Ctrl is held then arrives with the Ctrl bit set in modifiers.
                if (modifierKeys.contains(key)) return

                // 設定されたモードに応じてキーの受付可否を判定する。
                var validKey = false
                if (mode == ShortcutMode.BOTH) {
                    validKey = true
                } else if (mode == ShortcutMode.NORMAL_SHORTCUT) {
                    // Example: Delete with no modifier passes through reservedKeys, while a plain
                    // letter with modifiers 0 is rejected and the dialog stays open.
                    if (modifiers != 0) {
                        validKey = true
                    } else if (reservedKeys.contains(key)) {
                        validKey = true
                    }
                } else {
                    // 修飾キーなしの場合のみ有効とする。
                    if (modifiers == 0) {
                        validKey = true
                    }
                }

                // Rejected keys leave the dialog open and keyChanged unchanged.
                if (key != KeyEvent.VK_UNDEFINED && validKey) {
                    shortcutKey = ShortcutKey(key, event.modifiers)
                    keyChanged = true
                    closeDialog()
                }
            }
        }

        // 内容を初期化する。
        val msgLabel = CLabel(CoreMessages.getString("CORE-0007"))
        msgLabel.setFont(FontFactory.dialogFont(14))
        msgLabel.setBorder(CEmptyBorder(CInsets(20)))
        val msgPane = CBorderPane()
        msgPane.setBorder(CBevelBorder())
        msgPane.add(msgLabel)
        val buttonPane = CSimplePane()
        buttonPane.getJPanel().setLayout(FlowLayout(FlowLayout.CENTER))
        buttonPane.add(clearButton)
        buttonPane.add(cancelButton)
        setContentPane(CBorderPane(msgPane, null, buttonPane))

        // The listener is added only after the content is built, and closeDialog removes it on
        // every exit path.
        SwingUtil.addKeyListener(this.keyListener)
        pack()
    }

    /**
     * shortcutKey is assigned only on the paths that set keyChanged to true; read it only when
     * isKeyChanged is true, because reading the unassigned lateinit field throws.
     */
    fun getShortcutKey(): ShortcutKey = shortcutKey

    fun isKeyChanged(): Boolean = keyChanged

    /** ダイアログを閉じ、イベント監視を解除する。 */
    private fun closeDialog() {
        // Removing the listener first stops later key events from overwriting shortcutKey or
        // calling closeDialog again.
        SwingUtil.removeKeyListener(keyListener)
        hide()
    }

    companion object
}
