/*
 * Hooks the combo box popup so that hover tracking follows the dropdown list and the chosen item
 * is passed on when the popup closes. Each time the popup opens, any earlier
 * RefreshTask.HoverListener on the list is swapped for a new one, and closing forwards the
 * selected item to refreshTask.onItemSelected.
 */
package com.telvifen.cubism.doc.animation.ui

import com.telvifen.ui.control.CComboBox
import javax.swing.JList
import javax.swing.JPopupMenu
import javax.swing.JScrollPane
import javax.swing.event.PopupMenuEvent
import javax.swing.event.PopupMenuListener

/**
 * コンボボックスのドロップダウンリストとのやり取りを支えるリスナー。
 */
class ComboPopupListener(
    private val box: CComboBox<RefreshTask.ItemType>,
    private val refreshTask: RefreshTask
) : PopupMenuListener {

    /**
     * ポップアップ画面が開くときに呼ばれる
     */
    override fun popupMenuWillBecomeVisible(e: PopupMenuEvent?) {
        // Child 0 of the combo UI is expected to be its popup; anything else ends the call
        // quietly.
        val popupMenu = box
            .jComboBox
            .ui
            .getAccessibleChild(
                box.jComboBox,
                0
            ) as? JPopupMenu ?: return

        if (popupMenu.componentCount == 0) {
            return // 要素が無いときは処理しない
        }

        // The first popup child is cast to JScrollPane without a check, so a different layout
        // throws here.
        val scrollPane = popupMenu.getComponent(0) as JScrollPane

        // 逐一以前のリスナーを取り除かないと
        // ドロップダウンリストを繰り返し使うたびに
        // 無限にリスナーが増え続けてしまう
        val list = scrollPane.viewport.view as JList<*>
        for (listener in list.mouseMotionListeners) {
            if (listener is RefreshTask.HoverListener) {
                list.removeMouseMotionListener(listener)
            }
        }

        // その上で改めてリスナーのインスタンスを作り、登録する
        list.addMouseMotionListener(RefreshTask.HoverListener(list, refreshTask))
    }

    /**
     * ポップアップ画面が閉じるとき
     */
    override fun popupMenuWillBecomeInvisible(e: PopupMenuEvent?) {
        val item = box.selectedItem ?: return

        refreshTask.onItemSelected(item)
    }

    override fun popupMenuCanceled(e: PopupMenuEvent?) {}
}
