/*
 * Installs the shared CharFilter on a text field's document, or on a new cell editor for a table
 * column. Non-composed inserts and all removes go through replace. There, invalid characters are
 * dropped, a leading run flagged by IdValidator.startsWithDigit is stripped for edits at offset 0,
 * and the added text is trimmed so it does not push the document past IdPatterns.maxIdLength - 1
 * characters. Input-method text that is still being composed passes through unfiltered.
 */
package com.telvifen.util.textinput

import app.text.Messages
import com.telvifen.core.id.IdPatterns
import com.telvifen.core.id.IdValidator
import com.telvifen.ui.control.CTextField
import com.telvifen.ui.swingImpl.UndoableTable
import com.telvifen.util.log.AppLogger
import javax.swing.JTextField
import javax.swing.text.AbstractDocument
import javax.swing.text.AttributeSet
import javax.swing.text.DocumentFilter
import javax.swing.text.StyleConstants

/** 入力文字に制限を掛けるためのオブジェクトです。*/
object TextInputFilters {

    /** IDNameとして適当でない文字を無視するフィルタを JTextField に設定*/
    private fun applyFilter(field: JTextField) {
        val document = field.document
        // Only an AbstractDocument offers a settable filter; any other kind of document is left
        // unfiltered, and no warning is logged.
        if (document !is AbstractDocument) return

        // An existing filter is replaced, not chained, after the warning is logged.
        if (document.documentFilter != null) {
            AppLogger.warn(Messages.getMessage("Overwriting existing document filter."), true)
        }
        document.documentFilter = CharFilter
    }

    /** IDNameとして適当でない文字を無視するフィルタを CTextField に設定*/
    fun applyFilter(field: CTextField) {
        applyFilter(field.jTextField)
    }

    /** IDNameとして適当でない文字を無視するフィルタを UndoableTable の指定された列のセルエディタに設定*/
    fun applyColumnFilter(table: UndoableTable, columnindex: Int) {
        val column = table.columnModel.getColumn(columnindex)

        // Each call builds a new editor, but all of these editors share the stateless CharFilter
        // object.
        val editor = table.TextCellEditor()
        editor.installDocumentFilter(CharFilter)

        if (column.cellEditor != null)
            AppLogger.warn(Messages.getMessage("Overwriting existing cell editor."), true)

        column.cellEditor = editor
    }

    /** テーブル列向けの入口 */
    object TableFilter {
        fun applyColumnFilter(table: UndoableTable, columnindex: Int) = TextInputFilters.applyColumnFilter(table, columnindex)
    }

    /** 文字を排除する DocumentFilter */
    private object CharFilter : DocumentFilter() {

        override fun replace(
            fb: FilterBypass,
            offset: Int,
            length: Int,
            replaceText: String?,
            attrs: AttributeSet?
        ) {
            // Uncommitted input-method text is passed through unchanged; it is filtered only when
            // it arrives without the composed-text attribute.
            if (isComposing(attrs)) {
                super.replace(fb, offset, length, replaceText, attrs)
                return
            }
            // A null replacement only removes length characters and skips filtering.
            if (replaceText == null) {
                super.replace(fb, offset, length, replaceText, attrs)
                return
            }
            val filteredText = filterText(replaceText, offset)
            val truncatedText = truncate(fb.document.length, filteredText, length)

            // When an edit at offset 0 leaves nothing to insert, clearPrefix deletes the span and
            // any newly leading flagged run. For example, with the document "a1b", removing "a"
            // also removes "1" if startsWithDigit flags it, leaving "b".
            if (offset == 0 && truncatedText.isEmpty()) {
                clearPrefix(fb, length, attrs)
            } else {
                fb.replace(offset, length, truncatedText, attrs)
            }
        }

        override fun insertString(fb: FilterBypass, offset: Int, string: String?, attr: AttributeSet?) {
            if (isComposing(attr)) {
                super.insertString(fb, offset, string, attr)
                return
            }

            replace(fb, offset, 0, string, attr)
        }

        override fun remove(fb: FilterBypass, offset: Int, length: Int) {
            // Deletions pass "" and null attributes, so they always reach the filtered path and
            // its leading-run cleanup.
            replace(fb, offset, length, "", null)
        }

        private fun isComposing(attrs: AttributeSet?): Boolean {
            return attrs?.isDefined(StyleConstants.ComposedTextAttribute) ?: false
        }

        private fun stripInvalid(s: String): String {
            val sb = StringBuilder()
            for (ch in s) {
                val str = ch.toString()
                if (!IdValidator.hasInvalidChars(str)) sb.append(ch)
            }
            return sb.toString()
        }

        private fun stripLeading(s: String): String {
            var res = s
            while (IdValidator.startsWithDigit(res)) {
                res = res.drop(1)
            }
            return res
        }

        private fun countLeading(s: String): Int {
            return s.length - stripLeading(s).length
        }

        private fun filterText(replaceText: String, offset: Int): String {
            // 途中に数字入力位は許容
            return if (offset == 0) {
                stripLeading(stripInvalid(replaceText))
            } else {
                stripInvalid(replaceText)
            }
        }

        private fun truncate(docLength: Int, text: String, removeLength: Int): String {
            // Example: with document length 10 and maxIdLength 12, replacing 2 characters with
            // "abcd" gives exceed = 14 - 2 - 11 = 1. So "abc" is kept, and the result is 11
            // characters long.
            val exceed = (docLength + text.length) - removeLength - (IdPatterns.maxIdLength - 1)
            return if (exceed <= 0) text else text.dropLast(exceed)
        }

        private fun clearPrefix(fb: FilterBypass, removeLength: Int, attrs: AttributeSet?) {
            val next = fb.document.getText(0, fb.document.length)
            val suffix = next.substring(removeLength)
            // The suffix is the text after the removed span, so its leading flagged run is deleted
            // together with that span.
            fb.replace(0, removeLength + countLeading(suffix), "", attrs)
        }
    }
}
