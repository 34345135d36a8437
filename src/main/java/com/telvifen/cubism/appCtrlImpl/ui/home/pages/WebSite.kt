package com.telvifen.cubism.appCtrlImpl.ui.home.pages

/**
 * The sites the home dialog's pages show content of. Where each is fetched from is a setting
 * ([HomePage.baseUrlOf]).
 */
enum class WebSite {
    /**
     * The lower-case name is also the local folder name: CUBISM reads "cubism".
     */
    CUBISM,
    MARKETING,
    SUPPORT
}
