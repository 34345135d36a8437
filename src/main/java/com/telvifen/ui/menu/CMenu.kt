/*
 * A menu item backed by a SizedMenu that holds child items. add places separators, submenus and
 * plain items into the Swing menu, and getItems reads them back by mapping each Swing component to
 * its widget. getAllDescendant walks that hierarchy depth-first.
 */
package com.telvifen.ui.menu

import com.telvifen.ui.WidgetLookup
import com.telvifen.ui.swingImpl.SizedMenu
import com.telvifen.util.DebugUtil
import com.telvifen.util.ResourceUtils
import javax.swing.JComponent

/**
 * サブメニューを持つメニューアイテム
 */
class CMenu : CMenuItem {


    /**
     * 子メニュー込みの項目数
     */
    val itemCount: Int
        get() = jMenu.itemCount


    constructor () : super() {
        // super() builds jMenuItem through the initJComponent override, so it should be a
        // SizedMenu; if it is not, an assertion error is only logged.
        DebugUtil.logAssertionError(jMenuItem is SizedMenu)
    }

    constructor(text: String) : super() {
        DebugUtil.logAssertionError(jMenuItem is SizedMenu)
        jMenu.text = text
    }

    constructor(text: String, vararg menuItems: CMenuItem) : super() {
        DebugUtil.logAssertionError(jMenuItem is SizedMenu)
        jMenu.text = text
        for (item in menuItems) {
            setItems(item)
        }
    }


    override fun initJComponent(): JComponent = SizedMenu()


    /**
     * jMenuItem を SizedMenu として取得するプロパティ
     */
    val jMenu: SizedMenu
        @JvmName("jMenuValue") get() = jMenuItem!! as SizedMenu

    fun getJMenu(): SizedMenu = jMenu

    /**
     * jMenu への代入は想定していないのでアサーションエラーを記録する
     */
    @Suppress("UNUSED_PARAMETER")
    private fun setJMenu(s: SizedMenu) {
        DebugUtil.logAssertionError(false)
    }


    /**
     * 子要素の追加
     */
    fun add(child: CMenuItem) {
        // A separator becomes a plain Swing separator with no widget, so getItems leaves it out.
        if (child is CSeparatorMenuItem) {
            jMenu.addSeparator()
        } else if (child is CMenu) {
            this.jMenu.add(child.jMenuItem)
        } else {
            // Under this flag, plain items are also recorded in the menu's own list; submenus and
            // separators are not.
            if (ResourceUtils.isMacFlagH) {
                this.jMenu.menuItems().add(child)
            }
            this.jMenu.add(child.jMenuItem)
        }
    }

    /**
     * 子要素の追加
     */
    operator fun CMenuItem.unaryPlus() {
        add(this)
    }

    /**
     * The `+item` of a builder in call form (`menu.unaryPlus(item)`), as for containers.
     */
    val unaryPlus: (CMenuItem) -> Unit
        get() = { add(it) }


    /**
     * 子要素の追加
     */
    fun setItems(child: CMenuItem) {
        add(child)
    }


    /**
     * 子要素 (separators are not listed)
     */
    val items: List<CMenuItem>
        get() = getItems()

    /**
     * 子要素の取得
     */
    @JvmName("itemList")
    fun getItems(): List<CMenuItem> {
        val components = jMenu.menuComponents

        // Components with no CMenuItem widget registered are skipped.
        return components.mapNotNull { WidgetLookup.findWidget(it) as? CMenuItem }
    }


    /**
     * メニュー階層の子孫をすべて取得
     *
     * @param includeSelf 自身も結果に含める場合は true
     */
    fun getAllDescendant(includeSelf: Boolean): List<CMenuItem> {
        /**
         * 子メニューを再帰的にたどって追加する
         */
        fun build(children: ArrayList<CMenuItem>, menu: CMenu) {
            // Pre-order: each child is added before its submenu's children, so a menu [a, Sub[b],
            // c] yields a, Sub, b, c, with this menu first when includeSelf is true.
            val item = menu.getItems()

            for (child in item) {
                children.add(child)

                if (child is CMenu) {
                    build(children, child)
                }
            }
        }

        val children: ArrayList<CMenuItem> = ArrayList()
        if (includeSelf) {
            children.add(this)
        }
        build(children, this)
        return children
    }

    override fun toString(): String {
        return "CMenu( text='$text' ) "
    }
}
