/*
 * Draws each row of a document-choice list with one reused label. A row shows the choice's text in
 * its own colour, or "--" in the theme's default text colour when the entry is null. The
 * background is the selection colour for the selected row and the normal colour otherwise.
 */
package com.telvifen.cubism.process.psd

import com.telvifen.type.CColor
import com.telvifen.ui.FlatLaF.FlatLaFCommon
import com.telvifen.ui.control.CLabel
import java.awt.Color
import java.awt.Component
import javax.swing.JList
import javax.swing.ListCellRenderer

/**
 * PSD の取り込み先（文書）の一覧の行: 各選択肢の色で文字を書き、選んだ行は [selectionColor] を背景にする。
 */
class DeformerItem(
    private val selectionColor: Color,
    private val backgroundColor: Color
) : ListCellRenderer<PsdImporter.DocumentChoice?> {

    /**
     * A single label serves every row. Each call overwrites the text and both colours before
     * returning it, so nothing carries over between rows.
     */
    private val label: CLabel = CLabel().apply {
        setFontSize(14)
        setMarginInt(4)
        setOpaque(true)
    }

    override fun getListCellRendererComponent(
        list: JList<out PsdImporter.DocumentChoice?>?,
        value: PsdImporter.DocumentChoice?,
        index: Int,
        isSelected: Boolean,
        cellHasFocus: Boolean
    ): Component {
        label.setText(value?.text ?: "--")
        label.setTextColor(value?.color ?: CColor(FlatLaFCommon.getTheme().defaultTextColor()))
        label.setBackgroundColor(CColor(if (isSelected) selectionColor else backgroundColor))
        return label.jComponent
    }
}
