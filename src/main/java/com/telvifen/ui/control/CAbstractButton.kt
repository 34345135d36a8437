package com.telvifen.ui.control

import com.telvifen.inspector.HideInInspector
import com.telvifen.type.CColor
import com.telvifen.type.CFont
import com.telvifen.type.CIcon
import com.telvifen.type.CInsets
import com.telvifen.type.CRect
import com.telvifen.ui.CWidget
import com.telvifen.ui.alignment.HorizontalAlignment
import com.telvifen.ui.event.ActionEventWrapper
import com.telvifen.ui.event.ActionHandler
import javax.swing.AbstractButton

/**
 * ボタン類 (buttons, toggle buttons, check boxes, radio buttons and menu items) の基底クラス.
 *
 * The subclass sets the Swing [AbstractButton] as its jComponent; text, icons, selection and the
 * action listeners are those of that component. Properties that callers also use in the Java form
 * (`getText()`, `setSelected(b)`, ...) have a function of that name beside them.
 */
abstract class CAbstractButton : CWidget() {

    @HideInInspector
    val jAbstractButton: AbstractButton
        /**
         * The getter gets another Java name so that it does not clash with getJAbstractButton()
         * below.
         */
        @JvmName("jAbstractButtonValue") get() = jComponent as AbstractButton

    fun getJAbstractButton(): AbstractButton = jAbstractButton

    /** 表示する文字 */
    open var text: String
        get() = jAbstractButton.text ?: ""
        set(v) {
            // Swing's text can read back as null, so the getter turns that into "".
            jAbstractButton.text = v
        }

    /**
     * The Java name of the getter of text is getText, so this function needs another Java name.
     */
    @JvmName("getTextValue")
    fun getText(): String = text

    @JvmName("setTextValue")
    fun setText(v: String?) {
        // Null from Java callers is stored as "", so text never holds null.
        text = v ?: ""
    }

    /** 表示するアイコン. The CIcon given is kept, so the getter returns the same object. */
    var icon: CIcon? = null
        set(v) {
            field = v
            // A null CIcon passes null to Swing, which removes the icon.
            jAbstractButton.icon = v?.jIcon
        }

    @JvmName("setIconValue")
    fun setIcon(v: CIcon?) {
        icon = v
    }

    /** 無効時のアイコン */
    var disabledIcon: CIcon? = null
        set(v) {
            field = v
            jAbstractButton.disabledIcon = v?.jIcon
        }

    @JvmName("setDisabledIconValue")
    fun setDisabledIcon(v: CIcon?) {
        disabledIcon = v
    }

    /** 選択時のアイコン */
    var selectedIcon: CIcon? = null
        set(v) {
            field = v
            jAbstractButton.selectedIcon = v?.jIcon
        }

    @JvmName("setSelectedIconValue")
    fun setSelectedIcon(v: CIcon?) {
        selectedIcon = v
    }

    /** 選択時で無効時のアイコン */
    var disabledSelectedIcon: CIcon? = null
        set(v) {
            field = v
            jAbstractButton.disabledSelectedIcon = v?.jIcon
        }

    @JvmName("setDisabledSelectedIconValue")
    fun setDisabledSelectedIcon(v: CIcon?) {
        disabledSelectedIcon = v
    }

    /** マウスが上にあるときのアイコン */
    var rolloverIcon: CIcon? = null
        set(v) {
            field = v
            jAbstractButton.rolloverIcon = v?.jIcon
            // Setting an icon turns rollover on, but setting null never turns it off again.
            jAbstractButton.isRolloverEnabled = v != null || jAbstractButton.isRolloverEnabled
        }

    @JvmName("setRolloverIconValue")
    fun setRolloverIcon(v: CIcon?) {
        rolloverIcon = v
    }

    /** 選択状態 */
    open var isSelected: Boolean
        get() = jAbstractButton.isSelected
        set(v) {
            jAbstractButton.isSelected = v
        }

    /**
     * This is renamed because the getter of isSelected is isSelected() on the JVM.
     */
    @JvmName("isSelectedValue")
    fun isSelected(): Boolean = isSelected

    /**
     * The setter of isSelected is setSelected(Boolean) on the JVM, so this needs another name.
     */
    @JvmName("setSelectedValue")
    fun setSelected(v: Boolean) {
        isSelected = v
    }

    /**
     * アクションコマンド. Null while none is set (the Swing getter would fall back to the text, so
     * the model's own value is read).
     */
    var actionCommand: String?
        get() = jAbstractButton.model.actionCommand
        set(v) {
            jAbstractButton.actionCommand = v
        }

    /** ボタンのモデル (e.g. for [CButtonGroup.setSelected]) */
    val model: CButtonModel
        get() = CButtonModel(jAbstractButton.model)

    /** 文字の色 */
    var textColor: CColor
        get() = foregroundColor
        set(v) {
            foregroundColor = v
        }

    @JvmName("getTextColorValue")
    fun getTextColor(): CColor = textColor

    /**
     * This has the same signature as the setter of textColor, hence the other Java name.
     */
    @JvmName("setTextColorValue")
    fun setTextColor(v: CColor) {
        textColor = v
    }

    /** 文字の色 (the spelling some callers use) */
    var forgroundColor: CColor
        get() = foregroundColor
        set(v) {
            foregroundColor = v
        }

    @JvmName("setForgroundColorValue")
    fun setForgroundColor(v: CColor) {
        foregroundColor = v
    }

    @JvmName("setFontValue")
    fun setFont(v: CFont) {
        font = v
    }

    @JvmName("setRectValue")
    fun setRect(v: CRect) {
        rect = v
    }

    /** 中身の横方向の配置 */
    var horizontalAlignment: HorizontalAlignment
        get() = HorizontalAlignment.fromSwingConstant(jAbstractButton.horizontalAlignment)
        set(v) {
            jAbstractButton.horizontalAlignment = v.toSwingConstant()
        }

    /** ボタンの枠と中身の間の余白 (the Swing margin) */
    var insideMargin: CInsets
        get() = CInsets(jAbstractButton.margin)
        set(v) {
            jAbstractButton.margin = v.jInsets
        }

    /**
     * ボタンが押されたときの処理を追加する. Each call adds one more listener.
     */
    fun addOnAction(f: (ActionEventWrapper) -> Unit) {
        // Nothing here removes a listener, so calling this twice runs f twice per press.
        jAbstractButton.addActionListener { e -> f(ActionEventWrapper(e)) }
    }

    /**
     * ボタンが押されたときの処理を追加する (the form the CX layouts bind `onAction="#method"` to).
     */
    fun setOnAction(handler: ActionHandler) {
        // This adds a listener as well, and any handlers set before it stay in place.
        jAbstractButton.addActionListener { e -> handler.onAction(ActionEventWrapper(e)) }
    }

    /**
     * 属するボタングループ. Setting a group adds the button to it (selecting this button then
     * deselects the others of the group).
     */
    var buttonGroup: CButtonGroup? = null
        set(v) {
            // This only adds the button to the new group; the group set before is not told, and
            // null removes it from nothing.
            field = v
            v?.add(this)
        }

    @JvmName("setButtonGroupValue")
    fun setButtonGroup(group: CButtonGroup) {
        buttonGroup = group
    }

    /** プログラムからボタンを押す (the action listeners run as for a click) */
    fun doClick() {
        // With a press time of 0, doClick does not pause before the listeners run.
        jAbstractButton.doClick(0)
    }

    /** Whether the button can be pressed, as [isEnabled]. */
    var enabled: Boolean
        @JvmName("enabledValue") get() = isEnabled
        /**
         * This keeps the setter apart from the setter of isEnabled, which is setEnabled on the
         * JVM.
         */
        @JvmName("setEnabledState") set(v) {
            isEnabled = v
        }
}
