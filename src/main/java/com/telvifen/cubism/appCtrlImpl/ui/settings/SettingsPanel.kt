/*
 * Shows the settings dialog: a page list on the left and a card pane on the right that shows the
 * selected page's panel. The constructor builds every page once and adds it to both the card pane
 * and the list model, keyed by its class name. The selection handler looks up that same key. The
 * dialog is created on the first showConfigDialog call and reused after that. Its cancel condition
 * checks the pages for unsaved changes and asks whether to keep them, revert them or stay open.
 */
package com.telvifen.cubism.appCtrlImpl.ui.settings

import app.text.Messages
import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.appCtrlImpl.ui.settings.display.AudioSettingsPage
import com.telvifen.cubism.appCtrlImpl.ui.display.BaseSettingsPanel
import com.telvifen.cubism.appCtrlImpl.ui.display.DevelopmentSettingsPage
import com.telvifen.cubism.appCtrlImpl.ui.display.FileSettingsPage
import com.telvifen.cubism.appCtrlImpl.ui.display.GuiSettingsPanel
import com.telvifen.cubism.appCtrlImpl.ui.settings.display.InputSettingsPage
import com.telvifen.cubism.appCtrlImpl.ui.settings.display.ModelSettingsPage
import com.telvifen.cubism.appCtrlImpl.ui.settings.display.ToolSettingsPage
import com.telvifen.cubism.appCtrlImpl.ui.display.WorkspaceSettingsPage
import com.telvifen.type.CInsets
import com.telvifen.ui.alignment.Orientation
import com.telvifen.ui.container.CCardPane
import com.telvifen.ui.container.CSplitPane2
import com.telvifen.ui.control.CList
import com.telvifen.ui.window.AppDialog
import com.telvifen.ui.window.BoundsKeyManager
import com.telvifen.ui.window.CDialog
import com.telvifen.util.DebugUtil
import com.telvifen.util.DialogResult
import com.telvifen.util.GuiUtils
import com.telvifen.util.UUOption
import java.awt.Component
import java.awt.Dimension
import java.util.Collections
import javax.swing.BorderFactory
import javax.swing.DefaultListModel
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.ListCellRenderer

/**
 * 設定パネル用クラス
 *
 * @property appCtrl アプリのinstance
 */
class SettingsPanel(val appCtrl: CEAppCtrl) {
    /**
     * Null until the first showConfigDialog; showSelectedPage skips revalidation while it is null.
     */
    private var configDialog: AppDialog? = null
    private val cardPane: CCardPane

    private val pageList: CList<BaseSettingsPanel>

    /**
     * 初期化メソッド
     */
    init {
        // カードパネルの初期化
        cardPane = CCardPane()

        // ページリストの初期化
        val list = CList<BaseSettingsPanel>()
        // 0 is Swing's single-selection mode, so at most one page is selected and shown at a time.
        list.getJList().setSelectionMode(0)
        list.getJList().setCellRenderer(object : ListCellRenderer<BaseSettingsPanel> {
            // One label is reused for every row; each call resets its text and colours so nothing
            // carries over between rows.
            private val label: JLabel = JLabel().apply {
                border = BorderFactory.createEmptyBorder(2, 4, 2, 4)
                isOpaque = true
            }

            override fun getListCellRendererComponent(
                list: JList<out BaseSettingsPanel>?,
                value: BaseSettingsPanel?,
                index: Int,
                isSelected: Boolean,
                cellHasFocus: Boolean
            ): Component {
                // A null value shows as an empty row.
                label.text = value?.pageTitle ?: ""
                if (isSelected) {
                    label.background = list?.getSelectionBackground()
                    label.foreground = list?.getSelectionForeground()
                } else {
                    label.background = list?.getBackground()
                    label.foreground = list?.getForeground()
                }
                return label
            }
        })
        list.getJList().setModel(DefaultListModel<BaseSettingsPanel>())

        // 設定ページの初期化
        val pages = mutableListOf<BaseSettingsPanel>()
        pages.add(GuiSettingsPanel(appCtrl))
        pages.add(WorkspaceSettingsPage(appCtrl))
        pages.add(ModelSettingsPage(appCtrl))
        pages.add(ToolSettingsPage(appCtrl))
        pages.add(InputSettingsPage(appCtrl))
        pages.add(FileSettingsPage(appCtrl))
        pages.add(AudioSettingsPage(appCtrl))

        // デバッグ機能が有効な場合は開発者ページを追加
        if (DebugUtil.getDebugFunctions() || DebugUtil.getDeveloperMode()) {
            pages.add(DevelopmentSettingsPage(appCtrl))
        }

        // ページリストの更新
        (list.getJList().getModel() as? DefaultListModel<BaseSettingsPanel>)?.let { listModel ->
            pages.forEach { page ->
                page.buildPage()
                // Cards are keyed by the page's class, the key showSelectedPage shows (titles are
                // not unique while their messages are missing).
                cardPane.addCard(page.getPanel(), page.javaClass.name)
                // List order follows the order pages were added above, so index 0 is the first
                // page added.
                listModel.addElement(page)
            }
        }

        // リストの選択ハンドラの設定
        list.setOnSelected { showSelectedPage() }
        list.revalidate()
        pageList = list
    }


    /**
     * 選択中のページを表示する関数
     */
    private fun showSelectedPage() {
        // Null when nothing is selected; then the card pane is left unchanged.
        val selectedPage = pageList.getSelectedItem()
        selectedPage?.let { page ->
            cardPane.showCard(page.javaClass.name)
            configDialog?.revalidateContent()
        }
    }

    /** 設定ダイアログを表示する関数 */
    fun showConfigDialog() {
        // ダイアログが未初期化の場合は作成
        if (configDialog == null) {
            // Built only once, so the reset to the first page inside createConfigDialog happens on
            // the first opening only, and later openings keep the last selection and page state.
            configDialog = createConfigDialog()
        }
        configDialog!!.show2(BoundsKeyManager.BoundsKey.ConfigDialog)
    }

    /** 設定ダイアログを作成して返す関数 */
    private fun createConfigDialog(): AppDialog {
        // リストを最初のページにリセット
        pageList.setSelectedIndex(0)

        // ダイアログのビルダーを作成
        val dialogBuilder: AppDialog.Builder = AppDialog.Builder(GuiUtils.findCxWindow())
        dialogBuilder.setTitle(Messages.instance.translate("CUB3-3441"))
        // The OK condition always passes.
        dialogBuilder.setOkCondition { true }
        // 変更されたページがあれば確認ダイアログを表示する
        dialogBuilder.setCancelCondition {
            val eChangedSettings = pageList.getJList().getModel() as DefaultListModel<BaseSettingsPanel>
            val unsavedSettings = Collections.list(eChangedSettings.elements())
            // Only the first modified page triggers the prompt, and break stops the scan so the
            // user is asked once. YES closes and keeps the changes. NO reverts every page, not
            // just modified ones, then refreshes the deformer palette, inspector and recent-file
            // list before closing. Any other answer returns false, so the dialog stays open. With
            // no modified page, cancel closes at once.
            for (panel in unsavedSettings) {
                if (panel.isModified()) {
                    val result: DialogResult = UUOption.instance.askYesNoCancelOnFrame(Messages.instance.translate("CUB3-3128"))
                    when (result) {
                        DialogResult.YES -> {}
                        DialogResult.NO -> {
                            // 設定を元に戻す
                            Collections.list(eChangedSettings.elements()).forEach { it.revertSettings() }
                            appCtrl.getCompletePack().updateDeformerPalette()
                            appCtrl.getCompletePack().getSelectionForInspector().refreshInspector()
                            appCtrl.getMainFrameCtrl().updateFileRecentFileList()
                        }
                        else -> return@setCancelCondition false
                    }
                    break
                }
            }
            true
        }
        val configDialog: AppDialog = dialogBuilder.build()

        // ダイアログのメインウィジェットを設定
        val splitWidget = CSplitPane2(Orientation.HORIZONTAL, true, pageList, cardPane)
        splitWidget.setMargin(CInsets(5, 5, 5, 0))
        // Keeps the page list at least 100 pixels wide, so moving the divider cannot squeeze it
        // below that.
        splitWidget.getJSplitPane().getLeftComponent().setMinimumSize(Dimension(100, 18))
        configDialog.setMainWidget(splitWidget)

        // ダイアログの表示設定
        val dialog: CDialog = configDialog.getDialog()
        GuiUtils.bringWindowsToFront(dialog)
        // Packed after the main widget is set, so the dialog is sized to its content.
        configDialog.pack()

        return configDialog
    }
}
