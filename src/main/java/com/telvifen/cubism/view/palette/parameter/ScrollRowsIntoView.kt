/*
 * Scrolls the palette so a set of selected rows is visible, including the header row of their
 * group when possible. Row Ys come from ParameterPalette.rowLocation. Nothing moves if all rows
 * already fit, otherwise a new top Y is computed and applied to the viewport.
 */
package com.telvifen.cubism.view.palette.parameter

import com.telvifen.cubism.doc.model.id.CParameterGroupId
import com.telvifen.cubism.view.palette.parameter.ui.DoubleParameterRowWidget
import com.telvifen.cubism.view.palette.parameter.ui.PaletteColors
import com.telvifen.cubism.view.palette.parameter.ui.SingleParameterRowWidget
import com.telvifen.ui.swingImpl.ScrollPane
import java.awt.Point
import java.awt.Rectangle

internal class ScrollRowsIntoView(
    private val rows: List<PaletteColors>,
    private val scrollPane: ScrollPane,
    private val palette: ParameterPalette
) : () -> Unit {
    fun scrollTo() {
        // 選択している行のY座標
        val rowYs = rows.map { ParameterPalette.rowLocation(this.palette, scrollPane, it.mainWidget.jComponent).y }
        val top = rowYs.minOrNull() ?: return
        val bottom = rowYs.maxOrNull() ?: return
        // The bottom edge of the lowest row, which is its Y plus its height.
        val max = bottom + rows[rowYs.indexOf(bottom)].mainWidget.height
        val scrollPaneHeight = scrollPane.height

        val currentScrollY = scrollPane.verticalScrollBar.value
        // 対象すべてが表示されてるのであれば何もしない
        if (top >= currentScrollY && max <= currentScrollY + scrollPaneHeight) return

        val targetRow = rows[rowYs.indexOf(top)]

        val group = when (targetRow) {
            is SingleParameterRowWidget -> targetRow.parameter.parentGroup
            is DoubleParameterRowWidget -> targetRow.parameterSec.parentGroup
            else -> null
        }

        // Uses the group header's Y when the top row's parameter belongs to a real group, and
        // otherwise the top row's own Y.
        val topY = if (group != null && group.id != CParameterGroupId.nullGroupId()) {
            // 対象Groupの行に移動
            val groupRow = palette.allRows().first { it.isTarget(group) }
            ParameterPalette.rowLocation(palette, scrollPane, groupRow.mainWidget.jComponent).y
        } else {
            top
        }

        // 対象をすべて表示しても画面からはみ出る
        val viewY = if (max - topY > scrollPaneHeight && top - topY >= scrollPaneHeight / 2) {
            // Applies when the header and rows overflow the viewport and the header sits at least
            // half a viewport above them: the rows are shown alone, aligned to the top or the
            // bottom.
            when {
                top < currentScrollY -> top
                max - top <= scrollPaneHeight -> max - scrollPaneHeight
                else -> top
            }
        } else {
            when {
                // Otherwise the header goes to the top when it lies above the view, and else the
                // bottom edge is aligned.
                topY < currentScrollY -> topY
                else -> max - scrollPaneHeight
            }
        }

        val vp = scrollPane.viewport
        vp.viewPosition = Point(vp.viewPosition.x, viewY)
        palette.scrollContainer().jComponent.scrollRectToVisible(Rectangle(vp.viewPosition, vp.size))
    }

    override fun invoke() {
        this.scrollTo()
    }
}
