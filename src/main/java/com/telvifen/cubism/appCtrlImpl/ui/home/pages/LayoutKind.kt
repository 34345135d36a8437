/*
 * Kinds of layout that a home page passes to HomePage.layoutBasePath to find the base folder of
 * its layout files.
 */
package com.telvifen.cubism.appCtrlImpl.ui.home.pages

enum class LayoutKind {
    CUBISM,
    MARKETING,
    PRODUCT,
    SUPPORT,
    NIZIMA_RANKING,
}
