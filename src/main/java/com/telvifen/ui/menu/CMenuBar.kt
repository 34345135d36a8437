package com.telvifen.ui.menu

import com.telvifen.inspector.HideInInspector
import com.telvifen.ui.container.CContainer
import com.telvifen.ui.swingImpl.SizedMenuBar

/**
 * メニューバー. Its children are the menus ([menus]); `+menu` in a builder adds one.
 */
class CMenuBar : CContainer() {

    init {
        jComponent = SizedMenuBar()
    }

    @HideInInspector
    val jMenuBar: SizedMenuBar
        @JvmName("jMenuBarValue") get() = jComponent as SizedMenuBar

    fun getJMenuBar(): SizedMenuBar = jMenuBar

    /** メニューの一覧. Setting it replaces all menus. */
    var menus: List<CMenu>
        get() = children.filterIsInstance<CMenu>()
        set(v) {
            removeAll()
            v.forEach { add(it) }
            jMenuBar.revalidate()
        }

    override fun toString(): String = "CMenuBar( ${menus.size} menus ) "
}
