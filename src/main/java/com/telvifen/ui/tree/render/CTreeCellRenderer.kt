/*
 * Paints each tree row with one reused JLabel: getTreeCellRendererComponent records the row's
 * state in fields and sets text, foreground and icon, then paint uses those fields to fill the
 * background and draw a focus border before the label draws itself. Colors and icons are read
 * once, when the renderer is built. A TreeItem on the node can override the text color and supply
 * the icon.
 */
package com.telvifen.ui.tree.render

import com.telvifen.ui.FlatLaF.FlatLaFCommon
import com.telvifen.ui.tree.impl.itemFromNode

import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.Rectangle

import javax.swing.JLabel
import javax.swing.JTree
import javax.swing.plaf.basic.BasicGraphicsUtils
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.TreeCellRenderer

import jp.lanlanex.graphics.CommonIcons

internal class CTreeCellRenderer : JLabel(), TreeCellRenderer {
    private val normalTextColor: Color = FlatLaFCommon.theme.treeForeground()
    private val focusedSelectedTextColor: Color = FlatLaFCommon.theme.treeSelectionForeground()
    private val unfocusedSelectedTextColor: Color = FlatLaFCommon.theme.treeInactiveSelectionForeground()
    private val dropTextColor: Color = FlatLaFCommon.theme.treeForeground()

    private val normalBackgroundColor: Color = FlatLaFCommon.theme.treeBackground()
    private val focusedSelectedBackgroundColor: Color = FlatLaFCommon.theme.treeSelectionBackground()
    private val unfocusedSelectedBackgroundColor: Color = FlatLaFCommon.theme.treeInactiveSelectionBackground()
    private val dropBackgroundColor: Color = FlatLaFCommon.theme.treeDropBackground()
    private val focusBorderColor: Color = FlatLaFCommon.theme.treeFocusBorderColor()

    private val leafIcon = CommonIcons.leafIcon()
    private val collapsedIcon = CommonIcons.collapsedIcon()
    private val expandedIcon = CommonIcons.expandedIcon()
    private val disabledIcon = CommonIcons.disabledIcon()

    private var tree: JTree? = null
    private var focused = false
    private var dropTarget = false
    private var selected = false
    /**
     * When set, an item's filled-background icon is preferred over its plain icon.
     */
    private var filled = false

    fun setFilled(filled: Boolean) {
        this.filled = filled
    }

    override fun getTreeCellRendererComponent(
        tree: JTree,
        value: Any,
        selected: Boolean,
        expanded: Boolean,
        leaf: Boolean,
        row: Int,
        hasFocus: Boolean
    ): Component {
        this.tree = tree
        // Must be set before the foreground is chosen, because selectedTextColor reads it.
        this.focused = hasFocus

        this.text = tree.convertValueToText(value, selected, expanded, leaf, row, hasFocus)
        // Assumes every node is a DefaultMutableTreeNode; other node types fail this cast.
        val node = value as DefaultMutableTreeNode
        val item = itemFromNode(node)
        val icon = item?.icon
        val color = item?.color

        // Marks a row only for a drop onto a node (childIndex -1), not an insert between children;
        // inserting at index 2 under row 3's node leaves row 3 unmarked.
        this.dropTarget =
            tree.dropLocation != null && tree.dropLocation.childIndex == -1 && tree.getRowForPath(tree.dropLocation.path) == row

        // Priority is drop target, then selection, then normal; a non-null item color replaces all
        // three, so a selected row with a red item color still shows red text.
        this.foreground = if (dropTarget) dropTextColor
        else if (selected) selectedTextColor
        else normalTextColor
        if (color != null) {
            foreground = color
        }

        // A disabled tree shows the disabled icon for every cell, whatever the item's icon.
        if (!tree.isEnabled) {
            this.isEnabled = false
            this.setDisabledIcon(disabledIcon)
        } else {
            this.isEnabled = true
            // An item icon with filled set and no jFilledBGIcon falls back to jIcon; without an
            // item icon, leaves, expanded and collapsed nodes get the shared icons.
            this.icon =
                if (icon != null) if (filled) icon.jFilledBGIcon ?: icon.jIcon
                else icon.jIcon
                else if (leaf) leafIcon
                else if (expanded) expandedIcon
                else collapsedIcon
        }

        // Kept for paint, which runs after this method returns.
        this.selected = selected

        return this
    }

    override fun paint(g: Graphics) {
        // Background follows the same drop-then-selection priority as the text color, and the
        // selection shade also depends on focus.
        g.color =
            if (dropTarget) dropBackgroundColor
            else if (selected) selectedBackgroundColor
            else normalBackgroundColor
        g.fillRect(0, 0, this.width, this.height)

        if (focused) {
            g.color = focusBorderColor
            BasicGraphicsUtils.drawDashedRect(g, 0, 0, this.width, this.height)
        }

        // Drawn last so text and icon sit over the fill; the label is not opaque by default, so it
        // adds no background of its own.
        super.paint(g)
    }

    /**
     * focused is the row's hasFocus flag, so only the focused cell uses the focused selection
     * color.
     */
    private val selectedTextColor: Color
        get() = if (focused) {
            focusedSelectedTextColor
        } else {
            unfocusedSelectedTextColor
        }

    private val selectedBackgroundColor: Color
        get() = if (focused) {
            focusedSelectedBackgroundColor
        } else {
            unfocusedSelectedBackgroundColor
        }

    // The renderer only paints cells, so layout and repaint requests are ignored.
    override fun validate() {
    }

    override fun invalidate() {
    }

    override fun revalidate() {
    }

    override fun repaint(tm: Long, x: Int, y: Int, width: Int, height: Int) {
    }

    override fun repaint(r: Rectangle) {
    }

    override fun repaint() {
    }

    // Forwards only text changes, and font/foreground changes of HTML labels.
    override fun firePropertyChange(propertyName: String, oldValue: Any?, newValue: Any?) {
        if (propertyName === "text" || (propertyName === "font" || propertyName === "foreground") && oldValue !== newValue && this.getClientProperty(
                "html"
            ) != null
        ) {
            super.firePropertyChange(propertyName, oldValue, newValue)
        }
    }

    /**
     * Property changes with primitive values are never forwarded.
     */
    override fun firePropertyChange(propertyName: String, oldValue: Byte, newValue: Byte) {
    }

    override fun firePropertyChange(propertyName: String, oldValue: Char, newValue: Char) {
    }

    override fun firePropertyChange(propertyName: String, oldValue: Short, newValue: Short) {
    }

    override fun firePropertyChange(propertyName: String, oldValue: Int, newValue: Int) {
    }

    override fun firePropertyChange(propertyName: String, oldValue: Long, newValue: Long) {
    }

    override fun firePropertyChange(propertyName: String, oldValue: Float, newValue: Float) {
    }

    override fun firePropertyChange(propertyName: String, oldValue: Double, newValue: Double) {
    }

    override fun firePropertyChange(propertyName: String, oldValue: Boolean, newValue: Boolean) {
    }
}
