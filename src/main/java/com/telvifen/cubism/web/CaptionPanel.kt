/*
 * Builds a caption header for web content: a vertical box holding a styled label and, optionally,
 * one widget after it. The label's font, margins and color come from theme values read once in the
 * companion object, with per-caption overrides passed to the secondary constructor. A colored left
 * border is shown by replacing the label's icon with one of a shared set of bitmaps, which
 * ScaledIcon stretches to a given height or to the label's font size. BorderColor maps
 * case-insensitive color names onto that set.
 */
package com.telvifen.cubism.web

import com.telvifen.graphics.HiDPIUtils
import com.telvifen.graphics.ResolutionImageSet
import com.telvifen.type.CColor
import com.telvifen.type.CIcon
import com.telvifen.ui.CWidget
import com.telvifen.ui.FlatLaF.ColorUtils
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.control.CLabel
import com.telvifen.util.FontFactory
import com.telvifen.util.log.AppLogger

import java.awt.Color
import java.awt.Component
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D

import javax.swing.BorderFactory
import javax.swing.Icon

/**
 * Webコンテンツの見出しパネル
 */
class CaptionPanel() {
    /** @return コンテンツの見出しパネルを取得  */
    val box: CVBox = CVBox()

    /**
     * Holds an empty placeholder until the secondary constructor replaces it; setWidget, setIcon
     * and setBorderColor all act on whatever label is stored here.
     */
    private var label: CLabel = CLabel()

    /**
     * @param caption      見出し名
     * @param fontSize     フォントサイズ
     * @param fontColor    フォントカラー
     * @param isBold       Boldフラグ
     * @param labelIcon    アイコン
     */
    constructor(
        caption: String = "",
        fontSize: Int = captionFontSize,
        fontColor: String = "",
        isBold: Boolean = true,
        labelIcon: CIcon? = null
    ) : this() {
        // The primary constructor leaves the box empty, so the label is added only here.
        this.label = createLabel(caption, fontSize, fontColor, isBold, labelIcon)
        box.add(label)
    }

    /**
     * @param widget ラベル横に配置するWidget
     */
    fun setWidget(widget: CWidget) {
        // Clearing first and re-adding the label keeps the label first and makes a second call
        // replace the earlier widget rather than stack another one.
        box.removeAll()
        box.add(label)
        box.add(widget)
    }

    /**
     * CLabelを作成して、見出しを設定します
     *
     * @param text      見出し文字列
     * @param fontSize  フォントサイズ
     * @param fontColor フォントカラー
     * @param isBold    BOLDフラグ
     * @param icon     アイコン
     * @return 作成したCLabelインスタンス
     */
    private fun createLabel(
        text: String,
        fontSize: Int,
        fontColor: String,
        isBold: Boolean,
        icon: CIcon?
    ): CLabel {
        // Each call builds a fresh label; the caller decides whether to add it to the box.
        val cl = CLabel(text)
        cl.setIcon(icon)

        // フォント設定
        cl.font = FontFactory.dialogFont(fontSize, isBold)

        // 見出し余白
        cl.jLabel.border = BorderFactory.createEmptyBorder(
            captionMarginV,
            captionMarginH,
            captionMarginV,
            captionMarginH
        )

        // フォント色設定
        try {
            // Starts from the theme caption color so an empty fontColor keeps it.
            var fcolor: CColor = CColor(captionColor)
            if (!fontColor.isEmpty()) {
                fcolor = CColor(fontColor)
            }
            cl.textColor = fcolor
        } catch (e: Exception) {
            // Any exception from parsing fontColor falls back to the theme color and is logged, so
            // a bad string never leaves the label uncolored.
            cl.textColor = CColor(captionColor)
            AppLogger.error("Invalid color format string.[CaptionFontColor:$fontColor]")
        }

        return cl
    }


    /**
     * 見出しラベルアイコンを設定
     *
     * @param icon アイコン
     */
    fun setIcon(icon: CIcon?) {
        label.setIcon(icon)
    }

    /**
     * コンテンツ見出し枠の色を設定
     *
     * @param code     色の名前(不明な名前なら灰色)
     * @param fontSize フォントサイズに合わせてアイコンの高さを調節(0ならばデフォルト)
     */
    fun setBorderColor(code: String, fontSize: Int = 0) {
        // An empty code returns early and leaves the current icon untouched.
        if (code == "") {
            return
        }
        // fromCode lowercases the input, so "Blue" matches BLUE; an unknown name such as "teal"
        // falls back to GRAY.
        val bcolorNum = BorderColor.fromCode(code) ?: BorderColor.GRAY
        setBorderColor(bcolorNum, fontSize)
    }

    /**
     * コンテンツ見出し枠の色を設定
     *
     * @param color    色
     * @param fontSize フォントサイズに合わせてアイコンの高さを調節(0ならばデフォルト)
     */
    fun setBorderColor(color: BorderColor, fontSize: Int = 0) {

        // The when must name every enum entry, so a new BorderColor also needs a matching icon
        // here.
        val leftBorder: CIcon = when (color) {
            BorderColor.BLACK -> CaptionPanel.borderBlack
            BorderColor.BLUE -> CaptionPanel.borderBlue
            BorderColor.RED -> CaptionPanel.borderRed
            BorderColor.PURPLE -> CaptionPanel.borderPurple
            BorderColor.GREEN -> CaptionPanel.borderGreen
            BorderColor.CYAN -> CaptionPanel.borderCyan
            BorderColor.YELLOW -> CaptionPanel.borderYellow
            BorderColor.WHITE -> CaptionPanel.borderWhite
            BorderColor.GRAY -> CaptionPanel.borderGray
            BorderColor.ORANGE -> CaptionPanel.borderOrange
            BorderColor.PINK -> CaptionPanel.borderPink
        }


        // Any value below 1 uses the label's own font size, e.g. fontSize 0 with a 14pt label
        // gives a 14px tall border.
        val h = if (fontSize < 1) label.fontSize else fontSize

        // Width stays at the source icon's width while height follows h, so only the vertical size
        // is stretched.
        val icon = ScaledIcon(leftBorder.jIcon, leftBorder.iconWidth, h)
        setIcon(CIcon(icon))

    }

    /** 見出し枠の色一覧  */
    enum class BorderColor private constructor(code: String) {

        /** 黒色  */
        BLACK("black"),
        /** 青色  */
        BLUE("blue"),

        /** 赤色  */
        RED("red"),

        /** 紫色  */
        PURPLE("purple"),

        /** 緑色  */
        GREEN("green"),

        /** シアン  */
        CYAN("cyan"),

        /** 黄色  */
        YELLOW("yellow"),

        /** 白色  */
        WHITE("white"),

        /** 灰色  */
        GRAY("gray"),

        /** オレンジ */
        ORANGE("orange"),

        /** ピンク */
        PINK("pink");

        /**
         * Lowercase name compared against the lowercased input in fromCode.
         */
        private val code: String

        init {
            this.code = code
        }

        /**
         * codeを取得
         *
         * @return 色コード
         */
        fun getCode(): String {
            return code
        }

        /**
         * 指定のコードに紐づく列挙型を取得
         *
         * @param code コード
         * @return 見出し枠色の列挙子
         */
        companion object {
            /**
             * Linear search over all entries; returns null rather than throwing when nothing
             * matches, leaving the fallback to the caller.
             */
            fun fromCode(code: String): BorderColor? {
                val lowerCaseCode = code.lowercase()
                for (color in BorderColor.values()) {
                    if (color.code == lowerCaseCode) {
                        return color
                    }
                }
                return null
            }
        }
    }


    /**
     * スケーリングアイコンクラス
     */
    private class ScaledIcon internal constructor(
        private val icon: Icon,
        private var width: Int,
        private var height: Int
    ) : Icon {

        /**
         * Reports the target size, not the wrapped icon's size, so layout reserves the scaled
         * area.
         */
        override fun getIconHeight(): Int {
            return this.height
        }

        override fun getIconWidth(): Int {
            return this.width
        }

        override fun paintIcon(component: Component?, g: Graphics?, x: Int, y: Int) {
            if (g == null) return
            // Drawing on a copy keeps the translate and scale below from changing the caller's
            // Graphics; the copy is released by dispose.
            val g2d = g.create() as Graphics2D

            HiDPIUtils.applyRenderingHints(g2d, stretchFilter = true)

            g2d.translate(x, y)
            // Scale factors are target over source size, e.g. a 16px tall source drawn at height
            // 24 is scaled by 1.5 vertically.
            g2d.scale(
                width.toDouble() / icon.iconWidth,
                height.toDouble() / icon.iconHeight
            )
            // Drawn at 0,0 because the origin was already moved to x,y.
            icon.paintIcon(component, g2d, 0, 0)
            g2d.dispose()
        }
    }

    /**
     * All values are read once when the class is first used and shared by every CaptionPanel.
     */
    companion object {

        /**
         * Each theme lookup has a fallback, so a missing theme key never leaves these unset.
         */
        private val captionColor: Color = ColorUtils.getColor("CubismCommon.home.captionColor")
            ?: ColorUtils.defaultColor()
        private val captionFont: Font =
            ColorUtils.getFont("CubismCommon.home.captionFont")
                ?: FontFactory.dialogFont().jFont
        /**
         * Also the default for the constructor's fontSize and for defaultFontSize.
         */
        private val captionFontSize: Int = captionFont.size
        /**
         * Horizontal and vertical margins default to 10 pixels each.
         */
        private val captionMarginH: Int =
            ColorUtils.getInt("CubismCommon.home.captionMarginH")
                ?: 10
        private val captionMarginV: Int =
            ColorUtils.getInt("CubismCommon.home.captionMarginV")
                ?: 10
        /** 左側の黒枠  */
        private val borderBlack = HiDPIUtils.createIcon(ResolutionImageSet("image/others/BorderLeft-Black.png"))
        /** 左側の青枠  */
        private val borderBlue = HiDPIUtils.createIcon(ResolutionImageSet("image/others/BorderLeft-Blue.png"))
        /** 左側の赤枠  */
        private val borderRed = HiDPIUtils.createIcon(ResolutionImageSet("image/others/BorderLeft-Red.png"))
        /** 左側の紫枠  */
        private val borderPurple = HiDPIUtils.createIcon(ResolutionImageSet("image/others/BorderLeft-Purple.png"))
        /** 左側の緑枠  */
        private val borderGreen = HiDPIUtils.createIcon(ResolutionImageSet("image/others/BorderLeft-Green.png"))
        /** 左側のシアン枠  */
        private val borderCyan = HiDPIUtils.createIcon(ResolutionImageSet("image/others/BorderLeft-Cyan.png"))
        /** 左側の黄色枠  */
        private val borderYellow = HiDPIUtils.createIcon(ResolutionImageSet("image/others/BorderLeft-Yellow.png"))
        /** 左側の白枠  */
        private val borderWhite = HiDPIUtils.createIcon(ResolutionImageSet("image/others/BorderLeft-White.png"))
        /** 左側の灰色枠  */
        private val borderGray = HiDPIUtils.createIcon(ResolutionImageSet("image/others/BorderLeft-Gray.png"))
        /** 左側のオレンジ枠  */
        private val borderOrange = HiDPIUtils.createIcon(ResolutionImageSet("image/others/BorderLeft-Orange.png"))

        /** 左側のピンク枠  */
        private val borderPink = HiDPIUtils.createIcon(ResolutionImageSet("image/others/BorderLeft-Pink.png"))

        /**
         * 標準の文字サイズを取得します
         *
         * @return 標準の文字サイズ
         */
        val defaultFontSize: Int
            get() = captionFontSize
    }

}
