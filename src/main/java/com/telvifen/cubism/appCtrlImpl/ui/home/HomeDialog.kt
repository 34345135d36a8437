/*
 * Builds and manages a single home dialog in which a list of pages on the left drives a card pane
 * on the right. The companion keeps one shared instance. open creates a HomeDialog when none has a
 * window, and showWindow builds the CDialog the first time it is shown. close disposes the dialog
 * and drops the instance, so the next open rebuilds every page. Construction loads notice data
 * once, passes it to each page, registers each page's card under its category label and fills the
 * list model. Selecting a row shows that card and stores the label in UUConfig.
 */
package com.telvifen.cubism.appCtrlImpl.ui.home

import app.text.Messages
import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.appCtrlImpl.ui.home.pages.AnnouncementPage
import com.telvifen.cubism.appCtrlImpl.ui.home.pages.HomePage
import com.telvifen.cubism.appCtrlImpl.ui.home.pages.LayoutKind
import com.telvifen.cubism.appCtrlImpl.ui.home.pages.LearnTile
import com.telvifen.cubism.appCtrlImpl.ui.home.pages.NizimaRankingTile
import com.telvifen.cubism.appCtrlImpl.ui.home.pages.OfficialProductTile
import com.telvifen.cubism.appCtrlImpl.ui.home.pages.OfficialServiceTile
import com.telvifen.cubism.appCtrlImpl.ui.home.pages.ReleaseNotesPage
import com.telvifen.cubism.appCtrlImpl.ui.home.pages.StartPage
import com.telvifen.cubism.appCtrlImpl.ui.home.pages.SupportPage
import com.telvifen.cubism.view.CEMainFrameCtrl
import com.telvifen.cubism.web.NoticeData
import com.telvifen.cubism.web.ResourcePathResolver
import com.telvifen.cubism.web.ResourceStreamLoader
import com.telvifen.type.CColor
import com.telvifen.type.CInsets
import com.telvifen.type.CSize
import com.telvifen.ui.FlatLaF.FlatLaFCommon
import com.telvifen.ui.alignment.HorizontalAlignment
import com.telvifen.ui.alignment.Orientation
import com.telvifen.ui.border.CLineBorder
import com.telvifen.ui.container.CBorderPane
import com.telvifen.ui.container.CCardPane
import com.telvifen.ui.container.CSplitPane2
import com.telvifen.ui.control.CCheckBox
import com.telvifen.ui.control.CList
import com.telvifen.ui.event.CKeyCode
import com.telvifen.ui.event.CKeyEvent
import com.telvifen.ui.menu.CCheckMenuItem
import com.telvifen.ui.menu.CMenu
import com.telvifen.ui.menu.CMenuBar
import com.telvifen.ui.menu.CMenuItem
import com.telvifen.ui.swingImpl.JSeparatorEx
import com.telvifen.ui.window.BoundsKeyManager
import com.telvifen.ui.window.CDialog
import com.telvifen.ui.window.WindowModality
import com.telvifen.ui.window.WindowShowHelper
import com.telvifen.util.FontFactory
import com.telvifen.util.GuiUtils
import com.telvifen.util.UUConfig

import java.awt.Component
import java.awt.Dimension
import java.io.File

import javax.swing.BorderFactory
import javax.swing.DefaultListModel
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.ListCellRenderer
import javax.swing.ListSelectionModel

class HomeDialog(val appCtrl: CEAppCtrl) {

    private var window: CDialog? = null

    // 最後に選択したページのCategoryラベル
    private val selectedPageIdKey = "appCtrlImpl.ui.home.selectedPageId"
    /**
     * Holds the label of the last shown page and defaults to the announcement category's label.
     * createWindow uses it only when no page reports itself as loaded.
     */
    private var selectedPageId = UUConfig.get(
        selectedPageIdKey, HomeCategories.Category.ANNOUNCEMENT.label
    ) as String

    // 「ホーム時にお知らせを更新」のチェックボックスの選択状態
    private var updateDisplay = (UUConfig.get(updateDisplayKey, false) as Boolean)

    /**
     * Always updates the in-memory value, but writes UUConfig only when the label actually
     * changes. Re-selecting the same page therefore does not rewrite the config.
     */
    fun setSelectedPageId(v: String) {
        if (selectedPageId != v) UUConfig.set(selectedPageIdKey, v)
        selectedPageId = v
    }

    /**
     * Follows the same write-on-change rule as setSelectedPageId and is called from the bottom
     * checkbox's action.
     */
    fun setUpdateDisplay(v: Boolean) {
        if (updateDisplay != v) UUConfig.set(updateDisplayKey, v)
        updateDisplay = v
    }

    /**
     * Reuses the dialog if one was already built; otherwise createWindow builds and stores it.
     * Either way, the dialog is shown at the bounds stored under the HomeDialog key.
     */
    private fun showWindow(ctrl: CEMainFrameCtrl) {
        val w = window ?: createWindow(ctrl)

        WindowShowHelper.showAtBounds(w, BoundsKeyManager.BoundKey.HomeDialog)
    }

    /**
     * After this, a later showWindow on this instance would build a new dialog. The companion
     * close also discards the instance itself.
     */
    private fun closeWindow() {
        window?.dispose()
        window = null
    }

    /**
     * These three are assigned in the init block at the end of the class. Kotlin runs property
     * initializers and init in declaration order, so selectedPageId, updateDisplay and itemHeight
     * already hold values when init builds the list.
     */
    private val cardPane: CCardPane
    private val items: List<HomePage?>
    /**
     * Serves as the renderer's font size and as the minimum height of the list side of the split
     * pane. It must be declared before init, because init reads it.
     */
    val itemHeight = 18
    private val pageList: CList<HomePage?>

    /**
     * Closes the dialog only for the Escape key, and only when GuiUtils.isAppActive() returns
     * false. Both key-pressed and key-typed events are routed here.
     */
    private fun handleEscape(event: CKeyEvent) {
        if (event.keyCode == CKeyCode.VK_ESCAPE && !GuiUtils.isAppActive()) {
            close()
        }
    }

    private fun createWindow(ctrl: CEMainFrameCtrl): CDialog {
        // Picks the row in this order: the last page whose isLoaded() is true, then the page whose
        // category label equals the stored selectedPageId. For example, with no loaded page and a
        // stored label matching row 3, the index becomes 3. With an unknown label, indexOfFirst
        // gives -1 and row 0 is selected below.
        val index = findDefaultIndex().let {
            if (it == NO_SELECTION) {
                items.indexOfFirst { it?.category?.label == selectedPageId }
                // 見つからない場合は-1
            } else it
        }
        pageList.selectedIndex = index
        if (pageList.selectedIndex == -1) pageList.selectedIndex = 0 // 見つからない場合は先頭を選択

        val w = CDialog(
            ctrl.mainFrame,
            Messages.translate("CUB3-3728"),
            WindowModality.MODELESS
        ).apply {
            resizable = true
            size = CSize(1200, 840)

            // Adds the debug menu bar only when debug options are enabled; otherwise the dialog
            // has no menu bar.
            createMenuBar(this)

            contentPane = CBorderPane().apply {
                center = CSplitPane2(
                    Orientation.HORIZONTAL, true,
                    pageList, cardPane
                ).apply {
                    setPrefSize(CSize(1200, 700))
                    margin = CInsets(4, 4, 4, 4)
                    // Keeps the page list at least 200 pixels wide when the divider is dragged.
                    jSplitPane.leftComponent.minimumSize = Dimension(200, itemHeight)
                }
                bottom = CCheckBox().apply {
                    text = Messages.translate("CUB3-3729")
                    horizontalAlignment = HorizontalAlignment.RIGHT
                    margin = CInsets(5, 5, 5, 5)
                    // Starts from the persisted value and writes every change straight back
                    // through setUpdateDisplay.
                    isSelected = updateDisplay
                    addOnAction {
                        setUpdateDisplay(isSelected)
                    }
                }
            }
            setOnKeyPressed {
                handleEscape(it)
            }
            setOnKeyTyped {
                handleEscape(it)
            }
            // Closing the window goes through the companion close, so the instance is discarded
            // along with the dialog rather than just hidden.
            setOnWindowClosing {
                close()
            }
            GuiUtils.requestWindowFocus(this)
            pack()
        }

        // Stores the dialog before returning, so showWindow can reuse it and closeWindow can
        // dispose it.
        return w.also { this.window = it }
    }

    /**
     * Shows the card registered under the selected page's category label, persists that label and
     * calls onShow on the page. It then revalidates the window so the new card is laid out.
     */
    private fun refreshCard() {
        val item = pageList.selectedItem
        if (item != null) {
            cardPane.showCard(item.category.label)
            setSelectedPageId(item.category.label)
            item.onShow()
            window?.revalidate()
        } else {
            pageList.selectedIndex -= 1
            refreshCard()
        }
    }

    /**
     * Walks the list from the end and converts the reversed position back to a forward index: with
     * nine rows, a hit at reversed position 2 returns 8 - 2 = 6. The separator and pages whose
     * isLoaded() is not true are skipped. NO_SELECTION means nothing is loaded.
     */
    private fun findDefaultIndex(): Int {
        for ((count, item) in items.reversed().withIndex()) {
            if (item?.isLoaded() == true) return items.lastIndex - count
        }
        return NO_SELECTION
    }

    /**
     * Starts from an empty Notice and merges in the CUBISM layout's lastupdate.json, then the
     * MARKETING one. Both sources feed the one object that is passed to every page.
     */
    private fun loadNotices(): NoticeData.Notice {
        return NoticeData.Notice().apply {
            mergeFrom(loadLastUpdate(HomePage.getBasePath(LayoutKind.CUBISM) + "lastupdate.json"))
            mergeFrom(loadLastUpdate(HomePage.getBasePath(LayoutKind.MARKETING) + "lastupdate.json"))
        }
    }

    /**
     * Tries the path as a resource stream first, then as a file on disk. When neither exists it
     * returns an empty Notice, so callers never receive null.
     */
    private fun loadLastUpdate(path: String): NoticeData.Notice {
        ResourceStreamLoader.openStream(path)?.let { stream ->
            return NoticeData.loadFromStream(stream)
        }
        File(path).let { it ->
            if (it.exists()) {
                return NoticeData.loadFromFile(it)
            }
        }
        return NoticeData.Notice()
    }

    private fun createMenuBar(window: CDialog) {
        // A null debug options object counts as disabled.
        if (HomePage.getDebugOptions()?.enabled != true) {
            return
        }
        val cTheme = CMenu().apply themeMenu@{
            text = "ColorTheme"
            +CCheckMenuItem().apply {
                isSelected = true
                text = "default setting"
                addOnAction {
                    // Each theme item caches its choice, where null means the default setting. It
                    // then reopens the dialog so the pages are rebuilt with the new theme.
                    ResourcePathResolver.cachedTheme = null
                    applyTheme(this@themeMenu, true)
                }
            }
            +CCheckMenuItem().apply {
                text = "light"
                addOnAction {
                    ResourcePathResolver.cachedTheme = "light"
                    applyTheme(this@themeMenu, true)
                }
            }
            +CCheckMenuItem().apply {
                text = "dark"
                addOnAction {
                    ResourcePathResolver.cachedTheme = "dark"
                    applyTheme(this@themeMenu, true)
                }
            }
        }

        val cLangs = CMenu().apply langMenu@{
            text = "Language"
            +CCheckMenuItem().apply {
                isSelected = true
                text = "default setting"
                addOnAction {
                    // Language items follow the same pattern: cache the locale, then rebuild by
                    // reopening.
                    ResourcePathResolver.cachedLocale = null
                    applyLanguage(this@langMenu, true)
                }
            }
            +CCheckMenuItem().apply {
                text = "ja"
                addOnAction {
                    ResourcePathResolver.cachedLocale = "ja"
                    applyLanguage(this@langMenu, true)
                }
            }
            +CCheckMenuItem().apply {
                text = "en"
                addOnAction {
                    ResourcePathResolver.cachedLocale = "en"
                    applyLanguage(this@langMenu, true)
                }
            }
            +CCheckMenuItem().apply {
                text = "ko"
                addOnAction {
                    ResourcePathResolver.cachedLocale = "ko"
                    applyLanguage(this@langMenu, true)
                }
            }
            +CCheckMenuItem().apply {

                text = "zh"
                addOnAction {
                    ResourcePathResolver.cachedLocale = "zh"
                    applyLanguage(this@langMenu, true)
                }
            }
        }
        val cDebug = CMenu().apply {
            text = "Debug"
            +CMenuItem().apply {
                text = "Reload"
                addOnAction {
                    // close drops the instance, so open constructs a new HomeDialog and re-runs
                    // init, which reloads the notices and page content.
                    close()
                    open(appCtrl)
                }
            }
        }

        val cMenuBar = CMenuBar().apply {
            +cTheme
            +cLangs
            +cDebug
        }

        window.setMenuBar(cMenuBar)

        // These are called without reopen, so they only sync the check marks with the cached theme
        // and locale when the menus are created.
        applyTheme(cTheme)
        applyLanguage(cLangs)
    }

    /**
     * The null separator is always kept, while a real page is added only when it reports itself as
     * available. Row indices therefore depend on which pages are available.
     */
    private fun addIfVisible(list: MutableList<HomePage?>, item: HomePage?) {
        if (item == null || item.isAvailable) {
            list.add(item)
        }
    }

    /**
     * Checks the item whose text equals the given name and unchecks the rest. A null name matches
     * no text, so the first item is checked instead, which in these menus is 'default setting'.
     * With reopen set, the dialog is closed and opened again.
     */
    private fun selectMenuItem(menu: CMenu, localeName: String?, reopen: Boolean) {
        menu.items.forEach {
            if (it is CCheckMenuItem) {
                it.isSelected = (it.text == localeName)
            }
        }
        if (localeName == null) {
            menu.items.firstOrNull()?.apply { isSelected = true }
        }
        if (reopen) {
            close()
            open(appCtrl)
        }
    }

    private fun applyTheme(menu: CMenu, reopen: Boolean = false) {
        selectMenuItem(menu, ResourcePathResolver.cachedTheme, reopen)
    }

    private fun applyLanguage(menu: CMenu, reopen: Boolean = false) {
        selectMenuItem(menu, ResourcePathResolver.cachedLocale, reopen)
    }

    init {
        cardPane = CCardPane().apply {
            border = CLineBorder().apply { color = CColor(FlatLaFCommon.theme.borderColor()) }
        }

        // The order here is the order of the list rows. The null entry becomes the separator
        // between the first five pages and the three tiles.
        items = mutableListOf<HomePage?>().apply {
            addIfVisible(this, StartPage(appCtrl))
            addIfVisible(this, LearnTile(appCtrl))
            addIfVisible(this, ReleaseNotesPage(appCtrl))
            addIfVisible(this, AnnouncementPage(appCtrl))
            addIfVisible(this, SupportPage(appCtrl))
            addIfVisible(this, null)
            addIfVisible(this, OfficialProductTile(appCtrl))
            addIfVisible(this, OfficialServiceTile(appCtrl))
            addIfVisible(this, NizimaRankingTile(appCtrl))
        }

        pageList = CList<HomePage?>().apply {
            border = CLineBorder().apply { color = CColor(FlatLaFCommon.theme.borderColor()) }
            jList.selectionMode= ListSelectionModel.SINGLE_SELECTION
            // One JLabel is reused for every page row and restyled on each call, while separator
            // rows get a new JSeparatorEx each time.
            val renderer= object : ListCellRenderer<HomePage?> {
                val label = JLabel().apply {
                    font = FontFactory.dialogFont(itemHeight).jFont
                    border = BorderFactory.createEmptyBorder(2, 4, 2, 4)
                    prefHeight = 40
                    isOpaque = true
                }

                override fun getListCellRendererComponent(
                    list: JList<out HomePage?>?,
                    value: HomePage?,
                    index: Int,
                    isSelected: Boolean,
                    cellHasFocus: Boolean,
                ): Component {
                    return if (value == null) {
                        JSeparatorEx().apply {
                            stripeMargin = 0.05f
                            userPrefH = 20
                        }
                    } else {
                        label.text = value.title
                        label.icon = value.icon.jIcon
                        // Colors are set on every call because the shared label keeps whatever the
                        // previous row set.
                        if (isSelected) {
                            label.background = list?.selectionBackground
                            label.foreground = list?.selectionForeground
                        } else {
                            label.background = list?.background
                            label.foreground = list?.foreground
                        }
                        label
                    }
                }
            }
            jList.cellRenderer=renderer
            jList.model= DefaultListModel<HomePage?>()
            // The model was just replaced with a DefaultListModel; casting it back allows rows to
            // be appended.
            val model = jList.model as? DefaultListModel<HomePage?>
            if (model != null) {
                // Notices are loaded once, and the same object is passed to every page's
                // loadContent.
                val notice = loadNotices()
                for (item in items) {
                    item?.apply {
                        loadContent(notice)
                        // Cards are keyed by category, the same key refreshCard uses with showCard
                        // (titles are not unique while their messages are missing).
                        cardPane.addCard(card, item.category.label)
                    }
                    // The separator is added to the model too, but it gets no card.
                    model.addElement(item)
                }
            }
            // Switches the card through refreshCard first, then calls onSelected on the item
            // passed to the handler.
            setOnSelected {
                refreshCard()
                it?.onSelected()
            }
            revalidate()
        }
    }

    companion object {
        private val updateDisplayKey = "appCtrlImpl.ui.home.updateDisplay"
        private const val NO_SELECTION = -1

        /**
         * Shared dialog instance that open, openAndGetIndex and close all act on.
         */
        private var instance: HomeDialog? = null

        fun getUpdateDisplayKey(): String = updateDisplayKey

        fun getNoSelection(): Int = NO_SELECTION

        /**
         * Creates a new instance when there is none or when the current one has no window, then
         * shows it. An instance that already has a window is simply shown again through
         * showWindow.
         */
        fun open(ctrl: CEAppCtrl) {
            if (instance?.window == null) instance = HomeDialog(ctrl)
            instance?.showWindow(ctrl.mainFrameCtrl)
        }

        /**
         * Returns the default page index without showing anything. If no window exists, a new
         * instance replaces the current one and builds and loads every page. Callers get
         * NO_SELECTION (-1) when no page is loaded.
         */
        fun openAndGetIndex(ctrl: CEAppCtrl): Int {
            return if (instance?.window != null) {
                instance?.findDefaultIndex() ?: NO_SELECTION
            } else {
                instance = HomeDialog(ctrl)
                instance?.findDefaultIndex() ?: NO_SELECTION
            }
        }

        /**
         * Disposes the window and forgets the instance, so the next open starts from a new
         * HomeDialog.
         */
        fun close() {
            instance?.closeWindow()
            instance = null
        }
    }
}
