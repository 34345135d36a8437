/*
 * Adds CSS rules for HTML shown in Swing text components: colour classes for caution, error,
 * warning and info text, and spacing for bulleted lists. The rules go into an HTMLEditorKit style
 * sheet, which by default is shared by all HTMLEditorKit instances, so they apply to HTML labels
 * and panes throughout the program. Each call to applyStyles or initialize adds the rules again.
 */
package com.telvifen.ui

import com.telvifen.type.CColor
import com.telvifen.ui.FlatLaF.ColorUtils
import javax.swing.text.html.HTMLEditorKit

object CssStyles {
    private val kit = HTMLEditorKit()
    private val styleSheet = kit.styleSheet

    /**
     * cssスタイルの設定を行う
     */
    fun applyStyles() {
        addCautionRules()
        addListRules()
    }

    /**
     * 例）
     *
     * <pre>
     * {@code
     * JLabel textLabel = new JLabel();
     * textLabel.setText("<html><p class='caution'>非推奨</p></html>");
     * }
     * </pre>　
     *
     * とした時に出力される文字列の色を変更する
     */
    private fun addCautionRules() {
        styleSheet.addRule(
            (".caution { " +
                    "color: " + lookupColorXml("CubismCommon.css.caution") + "; " + 
                    "}" +
                    ".error { " +
                    "color: " + lookupColorXml("CubismCommon.css.error") + "; " + 
                    "}" +
                    ".warning { " +
                    "color: " + lookupColorXml("CubismCommon.css.warning") + "; " +
                    "}" +
                    ".info { " +
                    "color: " + lookupColorXml("CubismCommon.css.info") + "; " +
                    "}"
                    )
        )
    }


    private fun addListRules() {
        // With ul padding-left 14 and li padding-left 20 − 14 = 6, each list item is indented 20
        // px in total; the 1 px top and bottom padding sets the line spacing.
        val marginSize = 0
        val paddingSize = 14
        
        styleSheet.addRule(
            "ul { margin: " + marginSize + "px;" +
                    " padding-left: " + paddingSize + "px; } " +
                    "ul li { padding-left: " + (20 - paddingSize) + "px; } " +
                    "ul, li " + "{"
                    + " padding-top: " + "1px;"
                    + " padding-bottom: " + "1px; }" // 行間を設定する
                    )
    }


    /**
     * Falls back to ColorUtils' default colour when the ID has none, so every rule gets a colour
     * value in CColor's XML string form.
     */
    private fun lookupColorXml(colorID: String): String {
        var color = ColorUtils.getColor(colorID)

        if (color == null)
            color = ColorUtils.getDefaultColor()

        val cColor = CColor(color)

        return cColor.xmlString
    }

    /** Same as [applyStyles]: sets up the css rules once at start-up. */
    fun initialize() = applyStyles()
}
