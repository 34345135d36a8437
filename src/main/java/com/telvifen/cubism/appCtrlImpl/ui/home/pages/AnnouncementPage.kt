/*
 * Puts the home screen's announcement category on screen: a TutorialPage built from a localized
 * layout.json under the marketing base URL. HomePage supplies the content pane, the base URLs and
 * the stored last-update date. This page keeps its own loaded flag, which loadContent sets from
 * the notice's announcement date after storing that date.
 */
package com.telvifen.cubism.appCtrlImpl.ui.home.pages

import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.appCtrlImpl.ui.home.HomeCategories
import com.telvifen.cubism.web.NoticeData
import com.telvifen.cubism.web.ResourcePathResolver
import com.telvifen.cubism.web.TutorialPage
import com.telvifen.type.CIcon
import app.text.Messages

/** “お知らせ”カテゴリ。リモートの `layout.json` をそのまま表示する。 */
class AnnouncementPage(appCtrl: CEAppCtrl) : HomePage(appCtrl) {
    override val section: HomeCategories.Category get() = HomeCategories.Category.ANNOUNCEMENT
    override val title: String get() = Messages.translate("CUB3-3956")
    override val icon: CIcon get() = HomePage.announcementIcon()
    override val lastUpdateKey: String
        get() = "appCtrlImpl.ui.home.announcementLastUpdateDate"

    /**
     * Backs isLoaded and setLoaded; it starts false and changes only through setLoaded.
     */
    private var loaded: Boolean = false
    override fun isLoaded(): Boolean = loaded
    override fun setLoaded(value: Boolean) { loaded = value }

    override fun loadContent(notice: NoticeData.Notice) {
        val tutorialPage = TutorialPage(
            ResourcePathResolver.localizePath(
                baseUrlOf(WebSite.MARKETING) + "light/announcement/ja/layout.json"
            )
        )
        contentPane().add(tutorialPage.pane)

        setLastUpdateDate(notice.getAnnouncementDate())
        // The flag becomes true only when the announcement date compares greater than
        // lastUpdateDate as read at this point.
        setLoaded(notice.getAnnouncementDate().compareTo(lastUpdateDate) > 0)
    }

    companion object
}
