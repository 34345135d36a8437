/*
 * Home page for the official service category. It supplies a translated title, an icon and a
 * last-update config key. When loaded, it builds a tutorial page from a layout JSON under the
 * MARKETING base path and adds its pane to the container.
 */
package com.telvifen.cubism.appCtrlImpl.ui.home.pages

import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.appCtrlImpl.ui.home.HomeCategories
import com.telvifen.cubism.web.NoticeData
import com.telvifen.cubism.web.ResourcePathResolver
import com.telvifen.cubism.web.TutorialPage
import app.text.Messages

class OfficialServiceTile(appCtrl: CEAppCtrl) : HomePage(appCtrl) {

    override val category get() = HomeCategories.Category.OFFICIAL_SERVICE

    override val title get() = Messages.translate("CUB3-2097")

    override val icon get() = HomePage.officialServiceIcon

    override val lastUpdateKey get() = "appCtrlImpl.ui.home.officialServiceLastUpdateDate"

    override fun loadLayout(notice: NoticeData.Notice) {
        // The layout kind here is MARKETING rather than a kind named after the service, and the
        // folder is the fixed service/ja folder before localizePath is applied.
        val page = TutorialPage(
            ResourcePathResolver.localizePath(
                "${HomePage.layoutBasePath(LayoutKind.MARKETING)}light/service/ja/layout.json"
            )
        )

        container().add(page.pane)
    }

    companion object
}
