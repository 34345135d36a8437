/*
 * Renders list entries in the auto-deformer UI. Nodes that hold DeformerNodeData show the
 * deformer's name or id with its 16px icon. Any other value falls back to the default list cell
 * rendering.
 */
package com.telvifen.cubism.doc.model.deformer.autoDeformerCreate

import com.telvifen.util.FontFactory

import java.awt.Component

import javax.swing.DefaultListCellRenderer
import javax.swing.JLabel
import javax.swing.JList

/**
 * デフォーマーのノードは名前とアイコンで表示する
 */
internal class DeformerNodeCellRenderer : DefaultListCellRenderer() {

    override fun getListCellRendererComponent(
            list: JList<*>?, value: Any?, index: Int, isSelected: Boolean, cellHasFocus: Boolean
    ): Component {
        (value as? AutoDeformerNode).let { node ->
            val data = node?.data
            // This branch also handles values that are not nodes and nodes with null data, because
            // node or data is null in those cases.
            if (data !is DeformerNodeData) {
                return super.getListCellRendererComponent(
                        list, value, index, isSelected, cellHasFocus)
            }
            // A new label is made on each call; it is opaque so the background colors set below
            // are painted.
            val label = JLabel()
            label.run {
                text = data.deformer.source.nameOrIdString
                // No icon is shown when icon16 is null.
                icon = data.deformer.source.icon16?.jIcon
                iconTextGap = 3
                isOpaque = true
                font = FontFactory.dialogFont().jFont
                // Colors follow the list's own selection scheme; with a null list they are null.
                if (isSelected) {
                    background = list?.selectionBackground
                    foreground = list?.selectionForeground
                } else {
                    background = list?.background
                    foreground = list?.foreground
                }
            }
            return label
        }
    }
}
