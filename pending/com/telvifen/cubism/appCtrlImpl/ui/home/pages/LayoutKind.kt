package com.telvifen.cubism.appCtrlImpl.ui.home.pages

/**
 * The sources of the home dialog's layouts (`light/<page>/ja/layout.json`, `lastupdate.json`).
 * Where each is fetched from is a setting ([HomePage.getBasePath]).
 */
enum class LayoutKind {
    CUBISM,
    MARKETING,
    PRODUCT,
    NIZIMA_RANKING
}
