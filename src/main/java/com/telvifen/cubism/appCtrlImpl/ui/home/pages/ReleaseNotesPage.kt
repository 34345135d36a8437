/*
 * Builds the home screen's release-notes category from a localized layout.json under the Cubism
 * base URL. When that page has content and AnimationController returns a body text, a detail
 * button is placed above it. The button opens a two-choice option dialog. The first choice fires
 * either the new-feature action or the fallback action, then the close-dialog action, through
 * appCtrl. Like the announcement page, loadContent then stores the notice's release-notes date and
 * sets the loaded flag from a date comparison.
 */
package com.telvifen.cubism.appCtrlImpl.ui.home.pages

import com.telvifen.cubism.ActionIds
import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.appCtrlImpl.AnimationController
import com.telvifen.cubism.appCtrlImpl.ui.home.HomeCategories
import com.telvifen.cubism.web.NoticeData
import com.telvifen.cubism.web.ResourcePathResolver
import com.telvifen.cubism.web.TutorialPage
import com.telvifen.type.CColor
import com.telvifen.type.CIcon
import com.telvifen.type.CInsets
import com.telvifen.ui.FlatLaF.FlatLaFCommon
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.control.CButton
import com.telvifen.util.FontFactory
import com.telvifen.util.ResourceUtils
import com.telvifen.util.UiThreads
import javax.swing.JFrame
import javax.swing.JOptionPane
import javax.swing.UIManager
import app.text.Messages

/**
 * “更新情報”カテゴリ。Web から取得した `layout.json` に加え、詳細文を
 * ダイアログで表示するためのボタンを表示する。
 */
class ReleaseNotesPage(appCtrl: CEAppCtrl) : HomePage(appCtrl) {

    /** 本文が取得できた場合に表示する、詳細表示ボタン。 */
    private val button: CButton = CButton()

    override val section: HomeCategories.Category get() = HomeCategories.Category.RELEASE_NOTES
    override val title: String get() = Messages.translate("CUB3-3762")
    override val icon: CIcon get() = HomePage.releaseNotesIcon()
    override val lastUpdateKey: String
        get() = "appCtrlImpl.ui.home.releaseNotesLastUpdateDate"

    // 最終確認日時より新しい更新があるかどうか。
    private var loaded: Boolean = false

    /**
     * The button starts hidden, and loadContent shows it only when a body text exists; its fixed
     * height of 60 is set once here.
     */
    init {
        button.setVisible(false)
        button.setPrefHeight(60)
    }

    override fun isLoaded(): Boolean = loaded
    override fun setLoaded(value: Boolean) { loaded = value }

    override fun loadContent(notice: NoticeData.Notice) {
        val tutorialPage = TutorialPage(
            ResourcePathResolver.localizePath(
                baseUrlOf(WebSite.CUBISM) + "light/releasenote/ja/layout.json"
            )
        )

        val pane = contentPane()
        // Without content the tutorial pane is added on its own, with no header box, margin or
        // button.
        if (tutorialPage.hasContent) {
            val headerBox = CVBox()
            // 既定では非表示のままなので、本文が取得できた場合だけ表示する。
            AnimationController.releaseNotesBody()?.let { fullText ->
                val body = fullText.replace("\\n\\n", "\n")
                // body is fullText with each literal four-character sequence
                // backslash-n-backslash-n turned into one real newline, so typed text a\n\nb shows
                // as the two lines a and b.
                button.setVisible(true)
                button.getJAbstractButton().font = FontFactory.dialogFont(16, true).jFont
                button.setTextColor(CColor(FlatLaFCommon.theme.accentColor()))
                button.setText(Messages.translate("CUB3-3763"))
                // 詳細ダイアログを開く。
                button.addOnAction { showDialog(AnimationController.releaseNotesTitle(), body) }
                // The button is added first so it sits above the tutorial pane in headerBox.
                headerBox.unaryPlus(button)
            }
            val tutorialPane = tutorialPage.pane
            // The 10-pixel margin on every side applies only in this branch.
            tutorialPane.setMargin(CInsets(10, 10, 10, 10))
            headerBox.unaryPlus(tutorialPane)
            pane.unaryPlus(headerBox)
        } else {
            pane.unaryPlus(tutorialPage.pane)
        }

        setLastUpdateDate(notice.getReleaseNotesDate())
        setLoaded(notice.getReleaseNotesDate().compareTo(lastUpdateDate) > 0)
    }

    /**
     * The dialog runs inside UiThreads.invokeAndReturn, and a new always-on-top JFrame is passed
     * as its parent.
     */
    private fun showDialog(title: String, message: String) {
        UiThreads.invokeAndReturn {
            val parentFrame = JFrame()
            parentFrame.setAlwaysOnTop(true)
            // 2 つの選択肢。先頭を既定とする。
            val options = arrayOf(
                Messages.translate("CUBI-0354"),
                Messages.translate("CUBI-1386")
            )
            val choice = JOptionPane.showOptionDialog(
                parentFrame, message, title,
                JOptionPane.YES_NO_OPTION,
                JOptionPane.INFORMATION_MESSAGE,
                UIManager.getIcon("OptionPane.informationIcon"),
                options, options[0]
            )
            // showOptionDialog returns the index of the chosen option, so 0 is the first one; the
            // second option, or closing the dialog (CLOSED_OPTION, -1), fires nothing.
            if (choice == 0) {
                // ResourceUtils.isFeatureEnabled decides which open action is fired; closeDialog
                // follows in both cases.
                if (ResourceUtils.isFeatureEnabled) {
                    appCtrl.actionPerformed(ActionIds.openNewFeature())
                } else {
                    appCtrl.actionPerformed(ActionIds.openFallback())
                }
                appCtrl.actionPerformed(ActionIds.closeDialog())
            }
        }
    }

    companion object
}
