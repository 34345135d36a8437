/*
 * Appends one log message to every registered text pane, colored by its log level. Creating an
 * instance first syncs the shared ColorStyles attribute sets with the current theme, so run uses
 * current colors. run trims the last character, puts a newline before the message in non-empty
 * panes, inserts it with the matching style, moves the caret to the end and drops the oldest line
 * once the line limit is passed. An error in one pane is printed, and the remaining panes are
 * still tried.
 */
package com.telvifen.util.log.appender.util

import com.telvifen.serialize.DontObfuscate
import com.telvifen.ui.FlatLaF.FlatLaFCommon
import com.telvifen.ui.control.CTextPane

import javax.swing.text.SimpleAttributeSet
import javax.swing.text.StyleConstants

@DontObfuscate
internal class CTextAreaAppenderThread(val message: String) : Runnable {

    /**
     * Colors are re-applied only when the theme mode differs from the one recorded, so messages
     * under an unchanged theme skip the five setForeground calls; info and default both take the
     * theme's text color.
     */
    init {
        if (ColorStyles.colorTheme != FlatLaFCommon.colorTheme) {
            StyleConstants.setForeground(ColorStyles.errorAttributes, FlatLaFCommon.theme.errorColor())
            StyleConstants.setForeground(ColorStyles.warnAttributes, FlatLaFCommon.theme.warnColor())
            StyleConstants.setForeground(ColorStyles.debugAttributes, FlatLaFCommon.theme.debugColor())
            StyleConstants.setForeground(ColorStyles.infoAttributes, FlatLaFCommon.theme.textColor())
            StyleConstants.setForeground(ColorStyles.defaultAttributes, FlatLaFCommon.theme.textColor())
            ColorStyles.colorTheme = FlatLaFCommon.colorTheme
        }
    }

    override fun run() {
        // Drops the final character, e.g. "INFO ready\n" becomes "INFO ready"; an empty message
        // makes substring throw here, outside the try, so no pane is written.
        val validatedMsg: String = message.substring(0, message.length - 1)

        for (cTextPane in CTextPaneAppender.cTextPaneList) {
            if (cTextPane == null) {
                continue
            }

            try {
                val doc = cTextPane!!.jTextPane.document
                // A newline goes before the message, not after, so the pane never ends in an empty
                // line; one for each non-empty pane.
                val paneMsg = if (0 < doc.length) "\n" + validatedMsg else validatedMsg
                // The first match wins in the order ERROR, WARN, DEBUG, INFO. Because each test
                // looks only at the first occurrence within index 8, "DEBUG ERROR x" gets the
                // error style.
                val attributeSet = if (checkLevelPrefix(paneMsg, "ERROR")) {
                    ColorStyles.errorAttributes
                } else if (checkLevelPrefix(paneMsg, "WARN")) {
                    ColorStyles.warnAttributes
                } else if (checkLevelPrefix(paneMsg, "DEBUG")) {
                    ColorStyles.debugAttributes
                } else if (checkLevelPrefix(paneMsg, "INFO")) {
                    ColorStyles.infoAttributes
                } else {
                    ColorStyles.defaultAttributes
                }
                cTextPane!!.jTextPane.styledDocument.insertString(
                    cTextPane!!.jTextPane.document.length,
                    paneMsg,
                    attributeSet
                )

                cTextPane!!.jTextPane.caretPosition = doc.length
                // 最大行数を超えたら先頭の行を削除する。

                if (CTextPaneAppender.cTextPaneMaxLines == 0) {
                    continue
                }
                val text = cTextPane!!.jTextPane.text
                // At most one line is removed per message, so a pane already far over the limit
                // shrinks by one line at a time. If the text has no newline, indexOf gives -1 and
                // remove deletes nothing.
                if (countLines(text) > CTextPaneAppender.cTextPaneMaxLines) {
                    val fullString = doc.getText(0, doc.length)
                    doc.remove(0, fullString.indexOf("\n") + 1)
                }
            } catch (e: Throwable) {
                val errorMessage = "Unable to append log to text area: " + e.message
                println(errorMessage)
            }

        }
    }

    /**
     * 文字列の行数を数える。
     * @param str 対象の文字列
     */
    private fun countLines(str: String): Int {
        // split keeps the empty piece after a trailing newline, so "a\nb" and "a\n" both count 2
        // and an empty string counts 1.
        val lines = str.split("\n")
        return lines.size
    }

    /**
     * ログの頭にレベル名が指定された文字列が入っているかどうかを確認する。
     * @param s 出力対象の文字列
     * @param levelName 確認するレベル文字列
     */
    private fun checkLevelPrefix(s: String, levelName: String): Boolean {
        // Accepts the level only if its first occurrence starts at index 0 through 8, leaving room
        // for the leading newline added in run or a short prefix such as "[main] " (ERROR at index
        // 7).
        val readFromIndex = s.indexOf(levelName)
        return readFromIndex >= 0 && readFromIndex <= 8
    }

    object ColorStyles {

        // スタイルに反映済みのカラーテーマのモード
        var colorTheme: FlatLaFCommon.ColorThemeMode? = null
        val errorAttributes: SimpleAttributeSet = SimpleAttributeSet()
        val warnAttributes: SimpleAttributeSet = SimpleAttributeSet()
        val debugAttributes: SimpleAttributeSet = SimpleAttributeSet()
        val infoAttributes: SimpleAttributeSet = SimpleAttributeSet()
        val defaultAttributes: SimpleAttributeSet = SimpleAttributeSet()
    }
}
