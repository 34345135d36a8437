/*
 * Shows one content item as read-only HTML in a single editor pane that draws images with bilinear
 * filtering. openPage picks the outer component from the item's panel type: the bare editor pane,
 * or a new scroll pane around it sized and given scroll policies from the item. It then hands the
 * pane to a PageLoader, which shows a loading message before it runs. Clicking a link opens the
 * URL in the desktop browser, and changes to the pane's "page" property are logged.
 */
package com.telvifen.cubism.web

import com.telvifen.ui.CWidget
import com.telvifen.ui.container.CScrollPane
import com.telvifen.ui.swingImpl.ScrollPane
import com.telvifen.util.log.AppLogger

import java.awt.Desktop
import java.awt.Dimension
import java.beans.PropertyChangeEvent
import java.beans.PropertyChangeListener
import java.io.IOException

import javax.swing.JEditorPane
import javax.swing.border.EmptyBorder
import javax.swing.event.HyperlinkEvent
import javax.swing.event.HyperlinkListener

/**
 * Webコンテンツを表示するクラス
 */
class WebContentsPanel
/**
 * コンストラクタ
 */
(
) : CWidget(), PropertyChangeListener, HyperlinkListener {

    /** テキスト表示中に画像を表示時にBilinear補間の効いたJEditorPane  */
    private val jEditorPaneBilinear = BilinearEditorPane()

    /**
     * コンストラクタ
     */
    init {
        // Links fire hyperlink events only while the pane is not editable, which hyperlinkUpdate
        // relies on.
        jEditorPaneBilinear.isEditable = false
        jEditorPaneBilinear.contentType = "text/html"
        jEditorPaneBilinear.addHyperlinkListener(this)
        // Listens only to the "page" property, so propertyChange runs for page changes and no
        // other property.
        jEditorPaneBilinear.addPropertyChangeListener("page", this)
    }

    /**
     * ページを開く
     *
     * @param item          表示するコンテンツ項目
     */
    fun openPage(item: WebConfig.ContentItem) {

        // Only "panel" (any case) gives the bare pane; the default "scroll" and any other value
        // take the scroll-pane path.
        val pt = item.panelType.lowercase()
        if (pt == "panel") {
            // Must run before the cast on the next line, since it is what makes jComponent the
            // editor pane.
            createEditorPane()
            // ページ読み込み
            val loader = PageLoader(item, this.jComponent as JEditorPane)
            // ローディングメッセージを設定
            loader.showLoadingMessage()
            loader.execute()
        } else {
            // Sets jComponent to a ScrollPane whose viewport view is the editor pane, which the
            // cast below depends on.
            createScrollPane(item)
            // ページ読み込み
            val loader = PageLoader(item, (this.jComponent as ScrollPane).viewport
                .view as JEditorPane)
            // ローディングメッセージを設定
            loader.showLoadingMessage()
            loader.execute()
        }
    }

    /**
     * スクロールペインを作成
     *
     * @param item          表示するコンテンツ項目
     */
    private fun createScrollPane(item: WebConfig.ContentItem) {
        // Each call wraps the same editor pane in a new ScrollPane.
        this.jComponent = ScrollPane(jEditorPaneBilinear)

        val scrollPane = this.jComponent as ScrollPane
        CScrollPane.initScrollPane(scrollPane)
        scrollPane.setHorizontalScrollBarPolicy(item.getHorizontalScrollPolicy())
        scrollPane.setVerticalScrollBarPolicy(item.getVerticalScrollPolicy())

        // A width or height of 0 keeps the scroll pane's own preferred value, e.g. width 400 with
        // height 0 gives 400 by the preferred height.
        val w = if (item.width != 0) {
            item.width
        } else {
            scrollPane.preferredSize.width
        }

        val h = if (item.height != 0) {
            item.height
        } else {
            scrollPane.preferredSize.height
        }

        scrollPane.preferredSize = Dimension(w, h)

        val scrollBorder = EmptyBorder(0, 0, 0, 0)
        scrollPane.border = scrollBorder
    }

    /**
     * エディタペインを作成
     */
    private fun createEditorPane() {
        this.jComponent = jEditorPaneBilinear

        val scrollBorder = EmptyBorder(0, 0, 0, 0)
        this.jComponent.border = scrollBorder
    }

    /**
     * ハイパーリンク実行
     *
     * @param e ハイパーリンクイベント
     */
    override fun hyperlinkUpdate(e: HyperlinkEvent) {
        // Only clicks open the browser; hover enter and exit events are ignored. An IOException is
        // logged, and other exceptions are not caught here.
        if (e.eventType == HyperlinkEvent.EventType.ACTIVATED) {
            try {
                Desktop.getDesktop().browse(e.url.toURI())
            } catch (ex: IOException) {
                AppLogger.error("Hyper link error.")
            }

        }
    }

    override fun propertyChange(evt: PropertyChangeEvent?) {
        AppLogger.debug("Page loading is complete[" + evt?.newValue + "]")
    }

}
