package com.telvifen.ui.FlatLaF

import app.text.Messages
import com.telvifen.ui.menu.CCheckMenuItem
import com.telvifen.ui.menu.CMenu

/**
 * テーマ切り替えメニュー
 */
object ColorThemes {
    /**
     * Gives Java-form callers the object itself.
     */
    val instance get() = this

    /**
     * [menu] に light / dark の項目を加える. Picking one applies and saves that theme; the item of
     * the saved theme is checked.
     */
    @JvmStatic
    fun applyStyles(menu: CMenu) {
        // Items are kept so that refresh can recheck them all. It uses the saved mode, not the
        // item clicked, so exactly one stays checked.
        val items = ArrayList<Pair<FlatLaFCommon.ColorThemeMode, CCheckMenuItem>>()
        fun refresh() {
            val current = FlatLaFCommon.ThemeManager.currentThemeMode()
            items.forEach { (mode, item) -> item.isSelected = mode == current }
        }
        for ((mode, key) in listOf(
            FlatLaFCommon.ColorThemeMode.LightMode to "CUB3-3445",
            FlatLaFCommon.ColorThemeMode.DarkMode to "CUB3-3446"
        )) {
            val item = CCheckMenuItem(Messages.translate(key)) {
                FlatLaFCommon.ThemeManager.applyThemeMode(mode)
                refresh()
            }
            items.add(mode to item)
            menu.add(item)
        }
        // Checks the saved theme before the menu is first shown.
        refresh()
    }
}
