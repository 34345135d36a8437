/*
 * A panel-based widget that holds either a text button or, when built with an icon, an icon
 * button. Releasing the mouse over the enabled button opens a ContextMenu, which is filled through
 * add or setItems. initGui picks the button to wire by checking whether the constructor has
 * already set iconButton. popup shows the menu at the mouse point or, with fixedPopup, at a fixed
 * offset.
 */
package com.telvifen.ui.menu

import app.text.Messages
import com.telvifen.type.CIcon
import com.telvifen.type.CPoint
import com.telvifen.type.toCPoint
import com.telvifen.ui.CWidget
import com.telvifen.ui.control.CButton
import com.telvifen.ui.control.CIconButton
import com.telvifen.ui.event.WidgetMouseEvent
import com.telvifen.ui.swingImpl.SizedPanel
import java.awt.BorderLayout

/**
 * ボタンを押すとメニューがポップアップする
 */
open class CButtonMenu : CWidget {
    /**
     * ユーザに押されるボタン
     */
    val button = CButton(">")

    /**
     * 代わりに画像ボタン
     */
    var iconButton: CIconButton? = null

    /**
     * ユーザがボタンを押すと表示される
     */
    val popupMenu = ContextMenu()

    /**
     * When true, popup ignores the mouse point and shows the menu at x equal to the text button's
     * preferred width and y equal to 1.
     */
    var fixedPopup = false


    /**
     * Valid only after initGui has stored a SizedPanel in jComponent.
     */
    val jPanel get() = jComponent!! as SizedPanel


    constructor() {
        initGui()
    }

    constructor(text: String) {
        button.text = text
        initGui()
    }

    constructor(icon: CIcon) {
        iconButton = CIconButton(icon)
        initGui()
    }



    private fun initGui() {
        super.jComponent = SizedPanel(BorderLayout())

        if (iconButton == null) {
            jPanel.add(button.jButton, BorderLayout.CENTER)

            button.setOnMouseReleased {
                // ボタンの上でマウスが離されたときだけポップアップする
                if (button.isEnabled) {
                    val sourceButton = button
                    // A null screen rectangle counts as outside, so a release elsewhere, such as
                    // after dragging off the button, shows nothing.
                    val mouseReleasedOnToolTipButton =
                        sourceButton.rectOnScreen?.contains(it.awtEvent.locationOnScreen.toCPoint()) ?: false

                    if (mouseReleasedOnToolTipButton) {
                        popup(it as WidgetMouseEvent)
                    }
                }
            }
        }else {
            // In this branch the text button is still created but is never added to the panel.
            jPanel.add(iconButton!!.jButton, BorderLayout.CENTER)

            iconButton!!.setOnMouseReleased {
                // ボタンの上でマウスが離されたときだけポップアップする
                if (iconButton!!.isEnabled) {
                    val sourceButton = iconButton!!
                    val mouseReleasedOnToolTipButton =
                        sourceButton.rectOnScreen?.contains(it.awtEvent.locationOnScreen.toCPoint()) ?: false

                    if (mouseReleasedOnToolTipButton) {
                        popup(it as WidgetMouseEvent)
                    }
                }
            }
        }
    }

    /**
     * メニューの追加
     */
    fun add(menuItem: CMenuItem) {
        popupMenu.addMenuItem(menuItem)
    }

    fun setItems(item: CMenuItem) {
        add(item)
    }
    fun setItems(item: CMenuItem, vararg otherItems: CMenuItem) {
        add(item)
        // Items are appended in argument order, after any items already present.
        for(item in otherItems) {
            add(item)
        }
    }


    fun popup(m1: WidgetMouseEvent) {
        // 通常の show メソッド
        // ボタンの > の右下あたりにそのまま表示させる
        val point = if (fixedPopup) CPoint(button.prefSize.width, 1) else m1.localPoint
        popupMenu.show(m1.sourceWidget, point.x, point.y)
        // Focus moves to the popup menu, and the button stays non-focusable afterwards because
        // nothing here restores it.
        button.jButton.isFocusable = false
        popupMenu.jPopupMenu.requestFocus()


    }


    /**
     * Clears the Swing popup's children directly, without going through ContextMenu.
     */
    fun removeAllPopupMenu() {
        popupMenu.jPopupMenu.removeAll()
    }


    companion object {

        /**
         * デモを実行する
         *
         * @param args 起動オプション
         */
        @JvmStatic
        fun main(args: Array<String>) {
            val menu = CButtonMenu()

            val item1 = CMenuItem("MenuItem1")
            val item = CMenuItem("MenuItem2")
            val child1 = CMenuItem("SubMenuItem1")
            val child2 = CMenuItem("SubMenuItem2")
            val child = CMenu("Menu", child1, child2)
            val item2 = CMenuItem("MenuItem3")
            menu.setItems(item1, item, child, item2)

            menu.showDebug(Messages.identity("ポップアップテスト"))
        }
    }

    @JvmName("getButtonWidget")
    fun getButton(): CButton = button
}
