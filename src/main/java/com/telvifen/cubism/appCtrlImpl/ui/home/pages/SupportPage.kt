/*
 * Puts the home screen's support category on screen: a TutorialPage built from a localized
 * layout.json under the support base URL, whose pane is added to the content pane from HomePage.
 */
package com.telvifen.cubism.appCtrlImpl.ui.home.pages

import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.appCtrlImpl.ui.home.HomeCategories
import com.telvifen.cubism.web.NoticeData
import com.telvifen.cubism.web.ResourcePathResolver
import com.telvifen.cubism.web.TutorialPage
import com.telvifen.type.CIcon
import app.text.Messages

/** “サポート”カテゴリ。リモートの `layout.json` をそのまま表示する。 */
class SupportPage(appCtrl: CEAppCtrl) : HomePage(appCtrl) {
    override val section: HomeCategories.Category get() = HomeCategories.Category.SUPPORT
    override val title: String get() = Messages.translate("CUB3-4001")
    override val icon: CIcon get() = HomePage.supportIcon()
    override val lastUpdateKey: String
        get() = "appCtrlImpl.ui.home.supportLastUpdateDate"

    /**
     * Unlike the announcement and release-notes pages, this page does not read the notice and sets
     * no last-update date or loaded flag.
     */
    override fun loadContent(notice: NoticeData.Notice) {
        val tutorialPage = TutorialPage(
            ResourcePathResolver.localizePath(
                baseUrlOf(WebSite.SUPPORT) + "light/support/ja/layout.json"
            )
        )
        contentPane().add(tutorialPage.pane)
    }

    companion object
}
