/*
 * Models a JSON panel definition and reads it from a file or stream using JSONIC. PanelConfig is
 * the root; its Contents list holds ContentItem entries, and each ContentItem can nest more
 * ContentItems through HContents, so one file can describe a tree of content. The JSONHint names
 * give the JSON keys and the ordinal values set their order. ContentItem also turns its scroll-bar
 * strings into Swing ScrollPaneConstants values for the panel that shows it.
 */
package com.telvifen.cubism.web

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream

import javax.swing.ScrollPaneConstants

import kotlin.jvm.JvmField

import net.arnx.jsonic.JSON
import net.arnx.jsonic.JSONHint

/**
 * Web設定JSON
 */
class WebConfig() {


    /**
     * JSONデータのルート構造
     */
    class PanelConfig(

        /** Webパネル名  */
        @JSONHint(name = "Title", ordinal = 10, type = String::class)
        @JvmField var title: String = "",

        /** Webパネル名の幅  */
        @JSONHint(name = "Width", ordinal = 20, type = Int::class)
        @JvmField var width: Int = 600,

        /** Webパネル見出しのフォントカラー  */
        @JSONHint(name = "CaptionFontColor", ordinal = 60, type = String::class)
        @JvmField var captionFontColor: String = "",

        /** Webパネル見出しの文字サイズ  */
        @JSONHint(name = "CaptionFontSize", ordinal = 70, type = Int::class)
        @JvmField var captionFontSize: Int = CaptionPanel.defaultFontSize,

        /** Webパネルプロパティ  */
        @JSONHint(name = "Contents", ordinal = 80, type = List::class)
        @JvmField var contents: List<ContentItem>? = null
    )

    /**
     * プロパティ定義JSONデータ構造
     */
    class ContentItem(

        /** Web見出し名  */
        @JSONHint(name = "Name", ordinal = 10, type = String::class)
        @JvmField var name: String = "",

        /** Web見出し名 の Caption  */
        @JSONHint(name = "Caption", ordinal = 20, type = String::class)
        @JvmField var caption: String = "",

        /** コンテンツの表示URL  */
        @JSONHint(name = "FilePath", ordinal = 40, type = String::class)
        @JvmField var filePath: String = "",

        /** 水平スクロールバーの有無  */
        @JSONHint(name = "HorizontalScrollBar", ordinal = 50, type = String::class)
        @JvmField var horizontalScrollBar: String = "never",

        /** 垂直スクロールバーの有無  */
        @JSONHint(name = "VerticalScrollBar", ordinal = 60, type = String::class)
        @JvmField var verticalScrollBar: String = "as_needed",

        /** コンテンツの表示幅  */
        @JSONHint(name = "Width", ordinal = 70, type = Int::class)
        @JvmField var width: Int = 0,

        /** コンテンツの表示高さ  */
        @JSONHint(name = "Height", ordinal = 80, type = Int::class)
        @JvmField var height: Int = 0,

        /** Tab or 流れるコンテンツか  */
        @JSONHint(name = "HContents", ordinal = 90, type = List::class)
        @JvmField var hContents: List<ContentItem>? = null,

        /** タブorバーチカルか  */
        @JSONHint(name = "Type", ordinal = 100, type = String::class)
        @JvmField var type: String = "",

        /** スクロールバーか ペイン常時表示  */
        @JSONHint(name = "PanelType", ordinal = 110, type = String::class)
        @JvmField var panelType: String = "scroll",

        /** コンテンツ見出し枠の色  */
        @JSONHint(name = "CaptionBorderColor", ordinal = 110, type = String::class)
        @JvmField var captionBorderColor: String = ""


    ) {

        // Has no JSONHint and is not a constructor parameter, so it starts empty whenever an item
        // is created.
        var tag: String = ""// コンテンツで利用するタグ
        /**
         * 水平スクロールバーの有無
         *
         * @return 水平スクロールバーポリシー(不明なら水平スクロールバー非表示)
         */
        fun  getHorizontalScrollPolicy(): Int {
            // Comparison ignores case: "ALWAYS" gives ALWAYS, while the default "never", any other
            // value or a typo all give NEVER.
            val hs = horizontalScrollBar.lowercase()

            return if (hs == "as_needed") {
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED
            } else if (hs == "always") {
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS
            } else {
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
            }
        }

        /**
         * 垂直スクロールバーの有無を取得
         *
         * @return 垂直スクロールバーポリシー(不明なら垂直スクロールバー非表示)
         */
        fun getVerticalScrollPolicy(): Int {
            // The default "as_needed" gives AS_NEEDED; as for the horizontal policy, any
            // unrecognized string turns the scroll bar off.
            val vs = verticalScrollBar.lowercase()
            return if (vs == "as_needed") {
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED
            } else if (vs == "always") {
                ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS
            } else {
                ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER
            }
        }

    }

    /**
     * Named companion, so callers can write WebConfig.ManifestReader.load or WebConfig.load.
     */
    companion object ManifestReader {


        /**
         * use closes the file stream even if decoding throws, so a malformed file does not leak a
         * handle.
         */
        fun load(file: File): PanelConfig {
            BufferedInputStream(FileInputStream(file)).use { `is` ->
                return JSON.decode(`is`, PanelConfig::class.java)
            }
        }

        /**
         * Closing the buffered wrapper also closes the caller's stream, so the stream cannot be
         * read again after this call.
         */
        fun load(stream: InputStream): PanelConfig {
            BufferedInputStream(stream).use { `is` -> return JSON.decode(`is`, PanelConfig::class.java) }
        }

        /**
         * Same as load(file), under a name that states the source.
         */
        fun loadFromFile(file: File): PanelConfig = load(file)

        /**
         * Same as load(stream).
         */
        fun loadFromStream(stream: InputStream): PanelConfig = load(stream)
    }

}
