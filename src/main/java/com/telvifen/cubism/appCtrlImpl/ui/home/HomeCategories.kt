/*
 * Lists the categories a home page can belong to. Each entry carries a label that is its constant
 * name in lowercase.
 */
package com.telvifen.cubism.appCtrlImpl.ui.home

object HomeCategories {
    enum class Category(val label: String) {
        FILE_MANAGEMENT("file_management"),
        LEARNING("learning"),
        ANNOUNCEMENT("announcement"),
        OFFICIAL_PRODUCT("official_product"),
        OFFICIAL_SERVICE("official_service"),
        RELEASE_NOTES("release_notes"),
        SUPPORT("support"),
        NIZIMA_RANKING("nizima_ranking"),
    }
}
