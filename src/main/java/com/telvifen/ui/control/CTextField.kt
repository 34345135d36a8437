package com.telvifen.ui.control

import com.telvifen.inspector.HideInInspector
import com.telvifen.ui.CWidget
import com.telvifen.ui.alignment.HorizontalAlignment
import com.telvifen.ui.event.ActionEventWrapper
import com.telvifen.ui.event.ActionHandler
import com.telvifen.ui.event.AdjustableValue
import com.telvifen.ui.event.CKeyCode
import com.telvifen.ui.event.resolveAdjustingState
import com.telvifen.ui.swingImpl.SwingTextFieldImpl
import java.awt.Graphics
import java.awt.GraphicsEnvironment
import java.awt.Toolkit
import java.awt.event.ActionEvent
import java.awt.event.KeyEvent
import javax.swing.AbstractAction
import javax.swing.KeyStroke
import javax.swing.SwingUtilities
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.event.UndoableEditEvent
import javax.swing.text.JTextComponent
import javax.swing.undo.UndoManager

/**
 * 1行の文字入力欄.
 *
 * Enter runs the action handler ([setOnAction]); every change of the text runs the text changed
 * handler ([setOnTextChanged]). Typing can be undone with the platform's undo key and redone with
 * the redo key ([undoManager]).
 */
open class CTextField : CWidget {

    @HideInInspector
    val jTextField: SwingTextFieldImpl
        @JvmName("jTextFieldValue") get() = jComponent as SwingTextFieldImpl

    fun getJTextField(): SwingTextFieldImpl = jTextField

    @HideInInspector
    val jTextComponent: JTextComponent
        get() = jTextField

    /** 入力のアンドゥ履歴 */
    val undoManager = TextUndoManager()

    private var onAction: ActionHandler? = null
    private var onTextChanged: ((AdjustableValue<String>) -> Unit)? = null

    init {
        jComponent = SwingTextFieldImpl()
        jTextField.addActionListener { e -> onAction?.onAction(ActionEventWrapper(e)) }
        jTextField.document.addDocumentListener(object : DocumentListener {
            // Setting the text can arrive as a removal followed by an insertion. The handler may
            // therefore first see an intermediate text.
            override fun insertUpdate(e: DocumentEvent?) = fireTextChanged()
            override fun removeUpdate(e: DocumentEvent?) = fireTextChanged()
            override fun changedUpdate(e: DocumentEvent?) = fireTextChanged()
        })
        // Listeners are attached to the current document only; a document set later gets neither
        // listener.
        jTextField.document.addUndoableEditListener(undoManager)
        // The platform's menu shortcut key (Ctrl, or Command on macOS); no toolkit without a display.
        val menuMask = if (GraphicsEnvironment.isHeadless()) KeyEvent.CTRL_DOWN_MASK
            else Toolkit.getDefaultToolkit().menuShortcutKeyMaskEx
        // Bound in the field's input map, so the keys act only while the field has focus.
        bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_Z, menuMask), "cx-undo") {
            if (undoManager.canUndo()) undoManager.undo()
        }
        bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_Y, menuMask), "cx-redo") {
            if (undoManager.canRedo()) undoManager.redo()
        }
        // Shift+Z and Y share the action name "cx-redo". This call replaces the action from the
        // line above with an equal one.
        bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_Z, menuMask or KeyEvent.SHIFT_DOWN_MASK), "cx-redo") {
            if (undoManager.canRedo()) undoManager.redo()
        }
    }

    constructor() : super()

    /**
     * @param text 最初の文字
     */
    constructor(text: String?) : super() {
        if (text != null) {
            this.text = text
            // Discarding the edits keeps the initial text from being undone.
            undoManager.discardAllEdits()
        }
    }

    /** 入力された文字 */
    var text: String
        get() = jTextField.text ?: ""
        set(v) {
            jTextField.text = v
        }

    @JvmName("getTextValue")
    fun getText(): String = text

    @JvmName("setTextValue")
    fun setText(v: String?) {
        // Null becomes an empty text.
        text = v ?: ""
    }

    /** 編集可能か */
    var isEditable: Boolean
        get() = jTextField.isEditable
        set(v) {
            jTextField.isEditable = v
        }

    @JvmName("setEditableValue")
    fun setEditable(v: Boolean) {
        isEditable = v
    }

    /** キャレットの位置 */
    var caretPos: Int
        get() = jTextField.caretPosition
        set(v) {
            // Clamped because setCaretPosition throws for positions outside the document.
            jTextField.caretPosition = v.coerceIn(0, jTextField.document.length)
        }

    @JvmName("setCaretPosValue")
    fun setCaretPos(v: Int) {
        caretPos = v
    }

    /** 文字の横方向の配置 */
    var horizontalAlignment: HorizontalAlignment
        get() = HorizontalAlignment.fromSwingConstant(jTextField.horizontalAlignment)
        set(v) {
            jTextField.horizontalAlignment = v.toSwingConstant()
        }

    @JvmName("setHorizontalAlignmentValue")
    fun setHorizontalAlignment(v: HorizontalAlignment) {
        horizontalAlignment = v
    }

    /** Enter が押されたときの処理を設定する (replacing the previous one) */
    fun setOnAction(handler: ActionHandler) {
        onAction = handler
    }

    /**
     * 文字が変わったときの処理を設定する (replacing the previous one). The value passed holds the
     * new text (as both its min and max value).
     */
    fun setOnTextChanged(f: (AdjustableValue<String>) -> Unit) {
        onTextChanged = f
    }

    /** 入力があったときの処理を設定する ([setOnTextChanged]) */
    fun setOnInputEvent(f: (AdjustableValue<String>) -> Unit) = setOnTextChanged(f)

    private fun fireTextChanged() {
        // Without a handler the text is not even read.
        val f = onTextChanged ?: return
        val t = text
        f(AdjustableValue(this, t, t, resolveAdjustingState(this, false)))
    }

    /** キー [key] が押されたときの処理を設定する (in place of the field's own binding) */
    fun setActionForKey(key: CKeyCode, f: () -> Unit) {
        // The stroke has no modifiers. Calling again for the same key replaces the earlier action.
        bindKey(KeyStroke.getKeyStroke(key.vkCode, 0), "cx-key-${key.name}", f)
    }

    private fun bindKey(stroke: KeyStroke, name: String, f: () -> Unit) {
        jTextField.inputMap.put(stroke, name)
        jTextField.actionMap.put(name, object : AbstractAction() {
            override fun actionPerformed(e: ActionEvent?) = f()
        })
    }

    /** 入力欄を描いた後に描く処理を設定する; null removes it. */
    fun setOnPostPaint(f: ((Graphics?) -> Unit)?) {
        jTextField.postPaint = f
        // Repaints so that the new painter shows at once.
        jTextField.repaint()
    }

    /** 全ての文字を選択する */
    fun selectAll() {
        jTextField.selectAll()
    }

    /**
     * 入力欄にフォーカスを移し、全ての文字を選択する. Done after the pending events, so that it
     * also works for a field whose window is being opened.
     */
    fun focusTextField() {
        SwingUtilities.invokeLater {
            jTextField.requestFocusInWindow()
            jTextField.selectAll()
        }
    }

    override fun toString(): String = "CTextField( text='$text' ) "

    /** 入力のアンドゥ履歴. While disabled, edits are not recorded. */
    class TextUndoManager : UndoManager() {
        private var enabled = true

        fun isEnabled(): Boolean = enabled

        fun setEnabled(v: Boolean) {
            enabled = v
            // Dropping the history keeps undo from applying old edits to a text that changed while
            // recording was off.
            if (!v) discardAllEdits()
        }

        override fun undoableEditHappened(e: UndoableEditEvent) {
            // Edits made while disabled are dropped, not queued.
            if (enabled) super.undoableEditHappened(e)
        }
    }
}
