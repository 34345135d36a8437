/*
 * Home page for the ranking category. It is offered only when the resolver's current language code
 * is Japanese. Like the other tiles, it supplies a translated title, an icon and a last-update
 * config key, and when loaded it adds a tutorial page built from a layout JSON under the
 * NIZIMA_RANKING base path.
 */
package com.telvifen.cubism.appCtrlImpl.ui.home.pages

import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.appCtrlImpl.ui.home.HomeCategories
import com.telvifen.cubism.web.NoticeData
import com.telvifen.cubism.web.ResourcePathResolver
import com.telvifen.cubism.web.TutorialPage
import com.telvifen.util.ResourceUtils
import app.text.Messages

class NizimaRankingTile(appCtrl: CEAppCtrl) : HomePage(appCtrl) {

    /**
     * The codes are lowercased so the exact-match contains check below can match them against the
     * resolver's language code.
     */
    private val supportedLocales = listOf(
        ResourceUtils.Language.JA.toString().lowercase(),
    )

    override val category get() = HomeCategories.Category.NIZIMA_RANKING

    override val title get() = Messages.translate("CUB3-4173")

    override val icon get() = HomePage.nizimaRankingIcon

    override val lastUpdateKey get() = "appCtrlImpl.ui.home.nizimaRankingLastUpdateDate"

    override val isAvailable: Boolean
        get() {
            // The code is read on each access, so a change of language shows up the next time
            // availability is checked. Any code not in the list, including one in different case,
            // makes the tile unavailable.
            val currentLocale = ResourcePathResolver.languageCode
            return supportedLocales.contains(currentLocale)
        }

    override fun loadLayout(notice: NoticeData.Notice) {
        // The layout path is fixed to the ja folder and is then passed through localizePath.
        val page = TutorialPage(
            ResourcePathResolver.localizePath(
                "${HomePage.layoutBasePath(LayoutKind.NIZIMA_RANKING)}light/nizima_ranking/ja/layout.json"
            )
        )

        container().add(page.pane)
    }

    companion object
}
