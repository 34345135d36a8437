package com.telvifen.ui.menu

import com.telvifen.inspector.HideInInspector
import com.telvifen.ui.event.ActionEventWrapper
import com.telvifen.ui.swingImpl.SwingCheckBoxMenuItem
import javax.swing.JComponent

/**
 * チェック付きのメニューアイテム. Each choice flips the check ([isSelected]) before the action
 * handlers run.
 *
 * @param text 表示する文字
 * @param f 選ばれたときの処理
 */
open class CCheckMenuItem(text: String? = null, f: ((ActionEventWrapper) -> Unit)? = null) :
    CMenuItem(text, null, f) {

    override fun initJComponent(): JComponent = SwingCheckBoxMenuItem()

    @HideInInspector
    val jCheckMenuItem: SwingCheckBoxMenuItem
        @JvmName("jCheckMenuItemValue") get() = jComponent as SwingCheckBoxMenuItem

    fun getJCheckMenuItem(): SwingCheckBoxMenuItem = jCheckMenuItem

    override fun toString(): String = "CCheckMenuItem( text='$text', selected=$isSelected ) "
}
