package com.telvifen.cubism

/**
 * 起動時の環境 (システムプロパティ) による設定。
 */
object AppEnvironment {
    /** The hidden modeling menus are shown when the property HIDDEN_MENU_OPTION is given. */
    val hiddenMenuOption: String = System.getProperty("HIDDEN_MENU_OPTION") ?: ""
}
