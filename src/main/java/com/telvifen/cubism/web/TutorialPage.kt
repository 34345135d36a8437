/*
 * Builds the home-screen content pane from a JSON manifest, read from a resource stream or else
 * from a file path. When the manifest lists contents, each item becomes a horizontal row inside a
 * vertical box, and each row holds one or more captioned sections that show either an HTML page or
 * a slider. Otherwise an offline notice is shown and hasContent stays false. Each section's
 * relative file path is resolved against the folder that holds the manifest.
 */
package com.telvifen.cubism.web

import app.text.Messages
import com.telvifen.cubism.web.WebConfig.ContentItem
import com.telvifen.cubism.web.WebConfig.ManifestReader
import com.telvifen.cubism.web.WebConfig.PanelConfig
import com.telvifen.graphics.HiDPIUtils
import com.telvifen.graphics.ResolutionImageSet
import com.telvifen.type.CIcon
import com.telvifen.ui.alignment.HorizontalAlignment
import com.telvifen.ui.alignment.LabelHorizontalAlignment
import com.telvifen.ui.alignment.VerticalAlignment
import com.telvifen.ui.alignment.VerticalAlignmentAlt
import com.telvifen.ui.container.CAbstractPane
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CSimplePane
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.container.layout.FillPolicy
import com.telvifen.ui.control.CLabel
import com.telvifen.util.log.AppLogger

import java.io.File
import java.net.URL

/**
 * ホーム画面のコンテンツページを構築するクラス。
 *
 * [jsonURL] Content定義ファイルのパス
 */
internal class TutorialPage(private val jsonURL: String) {

    val pane: CAbstractPane
    var hasContent: Boolean = false
        private set
    private var gap: Int = 0
    private var title: String = ""
    init {
        val pc = loadManifest(jsonURL)
        // An empty but non-null contents list still counts as content and produces an empty box.
        pane = when {
            pc.contents != null -> buildContent(pc)
            else -> createFallbackPane()
        }
    }

    private fun buildContent(pc: PanelConfig): CVBox {
        this.hasContent = true
        val box = CVBox().apply { setPrefWidth(pc.width) }
        // The manifest's caption font size and color are kept in gap and title before any row is
        // built, because every CaptionPanel created afterwards is given them.
        gap = pc.captionFontSize
        title = pc.captionFontColor
        pc.contents?.forEach { row -> with(box) { +buildRow(row) } }
        return box
    }

    private fun buildRow(entry: ContentItem): CHBox {
        val row = CHBox()
        val anime = entry.hContents
        // Only two levels are allowed: a child that has its own hContents logs an error and ends
        // the row, keeping the sections added before it.
        if (!anime.isNullOrEmpty()) {
            for (animeEntry in anime) {
                if (!animeEntry.hContents.isNullOrEmpty()) {
                    AppLogger.error("Content hierarchy is limited to 2 levels")
                    break
                }
                addSection(animeEntry, row)
            }
        } else {
            addSection(entry, row)
        }
        return row
    }

    private fun addSection(entry: ContentItem, row: CHBox) {
        // An empty type counts as html, and the type is lowercased, so HTML and Slider also match;
        // any other value throws and stops the whole page from being built.
        when (entry.type.lowercase()) {
            "",
            "html"  -> {
                createWebSection(entry).also {
                    row.add(it)
                    // A section without a positive width grows to fill the row's spare space.
                    if (entry.width <= 0) row.setHgrow(it, FillPolicy.ALWAYS)
                }
            }
            "slider" -> {
                createSliderSection(entry).also {
                    row.add(it)
                    if (entry.width <= 0) row.setHgrow(it, FillPolicy.ALWAYS)
                }
            }
            else -> throw IllegalArgumentException("Invalid type. : ${entry.type.lowercase()}")
        }
    }

    private fun createWebSection(entry: ContentItem): CVBox {
        val caption = CaptionPanel(entry.caption, gap, title)
        caption.setBorderColor(entry.captionBorderColor)
        val web = WebContentsPanel()
        // This overwrites the tag on the manifest item itself; for a manifest at
        // /data/home/content.json and a filePath of intro.html, the tag becomes
        // /data/home/intro.html.
        entry.tag = resolveParentUrl(jsonURL) + "/" + entry.filePath
        web.openPage(entry)
        caption.setWidget(web)
        return caption.box
    }

    private fun createSliderSection(entry: ContentItem): CVBox {
        val caption = CaptionPanel(entry.caption, gap, title)
        caption.setBorderColor(entry.captionBorderColor)

        entry.tag = resolveParentUrl(jsonURL) + "/" + entry.filePath
        val loader = CubismWebLoader(entry.tag)
        if (entry.width > 0) {
            loader.canvas.setPrefWidth(entry.width)
        }
        if (entry.height > 0) {
            loader.canvas.setPrefHeight(entry.height)
        }

        caption.setWidget(loader.canvas)
        return caption.box
    }

    private fun createFallbackPane(): CSimplePane {
        this.hasContent = false
        val label = CLabel().apply {
            setIcon(offlineIcon)
            text = "<html><center><font size=\"6\">" +
                    Messages.translate("CUB3-3952") +
                    "</font><br><font size=\"5\">" +
                    Messages.translate("CUB3-3965") +
                    "</font></center></html>"
            setHorizontalAlignment(HorizontalAlignment.CENTER)
            setVerticalAlignment(VerticalAlignment.CENTER)
            setVerticalTextPosition(VerticalAlignmentAlt.BOTTOM)
            setHorizontalTextPosition(LabelHorizontalAlignment.CENTER)
        }
        return CSimplePane().also { it.setCenter(label) }
    }

    private fun loadManifest(url: String): PanelConfig {
        // A resource stream is tried first, and the string is treated as a file path only when
        // openStream returns null.
        ResourceStreamLoader.openStream(url)?.let {
            return ManifestReader.loadFromStream(it)
        }
        val file = File(url)
        if (file.exists()) {
            return ManifestReader.loadFromFile(file)
        }
        return PanelConfig()
    }

    fun resolveParentUrl(urlString: String): String {
        return if (urlString.startsWith("http://") || urlString.startsWith("https://")) {
            val url = URL(urlString)
            val protocol = url.protocol
            val host = url.host
            val port = if (url.port != -1) ":${url.port}" else ""
            val path = url.path
            // The query, the fragment and the last path segment are dropped, and the port is kept
            // only when the URL names one explicitly.
            val parentPath = path.substringBeforeLast('/')
            "$protocol://$host$port$parentPath"
        } else {
            // For a bare file name with no parent folder this returns an empty string, so the
            // resulting tag starts with a slash.
            File(urlString).parent ?: ""
        }
    }

    companion object {
        private val offlineIcon: CIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/home/Offline_Mao.png"))
    }
}
