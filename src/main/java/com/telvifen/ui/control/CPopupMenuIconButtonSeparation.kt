package com.telvifen.ui.control

import com.telvifen.type.CIcon
import com.telvifen.ui.CWidget
import com.telvifen.ui.event.ActionEventWrapper
import com.telvifen.ui.swingImpl.SizedPanel
import javax.swing.BoxLayout

/**
 * アイコンボタンとメニューボタンを並べた分割ボタン.
 *
 * The left button does the main action and shows an on/off state ([isSelected]); the narrow right
 * button (a caret) is for opening a menu of options, e.g. with a ContextMenu shown at
 * [leftButton].
 */
open class CPopupMenuIconButtonSeparation(icon: CIcon? = null, menuIcon: CIcon? = CIcon.popupIcon()) : CWidget() {

    /** 左側の主ボタン */
    val leftButton: CIconButton = CIconButton(icon)

    /**
     * The getter of leftButton already has the Java name getLeftButton, so this function is
     * renamed.
     */
    @JvmName("leftButtonValue")
    fun getLeftButton(): CIconButton = leftButton

    /** 右側のメニューを開くボタン */
    val rightButton: CIconButton = CIconButton(menuIcon)

    init {
        jComponent = SizedPanel().also {
            // With X_AXIS, the buttons are laid out left to right in the order they are added.
            it.layout = BoxLayout(it, BoxLayout.X_AXIS)
            // The panel is not opaque, so the parent's background shows around the two buttons.
            it.isOpaque = false
            it.add(leftButton.jComponent)
            it.add(rightButton.jComponent)
        }
    }

    /** 左のボタンの選択状態 */
    var isSelected: Boolean
        get() = leftButton.isSelected
        set(v) {
            leftButton.isSelected = v
        }

    /**
     * This is renamed because the getter of isSelected is isSelected() on the JVM.
     */
    @JvmName("isSelectedValue")
    fun isSelected(): Boolean = isSelected

    /**
     * This reads only the left button; both follow the setter, but they can differ when set on a
     * button directly.
     */
    override var isEnabled: Boolean
        get() = leftButton.isEnabled
        set(v) {
            leftButton.isEnabled = v
            rightButton.isEnabled = v
        }

    /** 左のボタンが押されたときの処理を追加する */
    fun addOnAction(f: (ActionEventWrapper) -> Unit) = leftButton.addOnAction(f)

    /** 右のボタン (the menu button) が押されたときの処理を追加する */
    fun addOnMenuAction(f: (ActionEventWrapper) -> Unit) = rightButton.addOnAction(f)
}
