/*
 * Draws the overlap column of the parts table as a single icon for a row's alpha composition, with
 * the composition's display name as the tooltip. One JLabel inside one JPanel is built once and
 * reused for every cell. Each call resets the icon, tooltip, visibility and background before
 * returning that same panel.
 */
package com.telvifen.cubism.view.palette.parts.CPartsTreeTable

import com.telvifen.cubism.doc.model.drawable.AlphaComposition
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.cubism.view.palette.PaletteIcons
import com.telvifen.type.CIcon
import com.telvifen.ui.FlatLaF.FlatLaFCommon

import java.awt.Component

import javax.swing.BoxLayout
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTable
import javax.swing.table.TableCellRenderer

class OverlapCellRenderer(
    private val statusName: String
) : TableCellRenderer {
    private val iconLabel: JLabel
    private val panel: JPanel

    override fun getTableCellRendererComponent(
        table: JTable?,
        value: Any?,
        isSelected: Boolean,
        hasFocus: Boolean,
        row: Int,
        column: Int
    ): Component {
        // Anything that is not a PartRenderState, such as the header's column-name value, gives a
        // null state, so the cell shows a blank icon and no tooltip.
        val state: PartRenderState? = value as? PartRenderState
        // アイコン更新
        if (statusName == "Overlap") {
            iconLabel.setIcon(
                when (state?.alphaComposition) {
                    AlphaComposition.OUT -> {
                        PaletteIcons.alphaOverIcon.jIcon
                    }
                    AlphaComposition.ATOP -> {
                        PaletteIcons.atopIcon.jIcon
                    }
                    AlphaComposition.CONJOINT -> {
                        PaletteIcons.conjointOverIcon.jIcon
                    }
                    AlphaComposition.DISJOINT -> {
                        PaletteIcons.disjointOverIcon.jIcon
                    }
                    else -> {
                        CIcon.blankIcon().jIcon
                    }
                }
            )
            // OVER shows no tooltip, and a null state or composition also ends as null through the
            // safe calls.
            panel.toolTipText = when(state?.alphaComposition != AlphaComposition.OVER){
                true->{
                    state?.alphaComposition?.displayName()
                }
                false->{
                    null
                }
            }
            // When the part tree setting turns alpha-blend status off, the icon is hidden rather
            // than cleared.
            iconLabel.isVisible = AppSetting.gui.partTree.isAlphaBlendStatus
        } else {
            iconLabel.setIcon(CIcon.blankIcon().jIcon)
            panel.toolTipText = null
            iconLabel.isVisible = false
        }
        // 選択色更新
        panel.setBackground(if (isSelected) FlatLaFCommon.theme.selectionBackground() else FlatLaFCommon.theme.cellBackground())
        // The same panel instance is returned for every cell, so all of its state must be set
        // above on each call.
        return panel
    }

    init {

        iconLabel = JLabel().apply {
            setIcon(CIcon.blankIcon().jIcon)
        }
        panel = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.X_AXIS)
            add(iconLabel)
        }
    }
}
