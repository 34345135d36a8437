/*
 * Draws the accelerator text of menu items that implement ShortcutItem, aligned to the item's
 * trailing edge. paintAccelerator takes the area inside the insets and, for non-top-level menus,
 * reserves the arrow icon's width plus a scaled gap. It centers the text vertically and places it
 * before the icon in left-to-right layouts or after it otherwise, then hands off to
 * drawAccelerator for color and drawing.
 */
package com.telvifen.ui.swingImpl

import com.formdev.flatlaf.ui.FlatUIUtils
import com.formdev.flatlaf.util.UIScale
import java.awt.Color
import java.awt.Component
import java.awt.Font
import java.awt.Graphics
import java.awt.Rectangle
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JMenu
import javax.swing.JMenuItem
import javax.swing.SwingUtilities

class AcceleratorPainter(
    private val menuItem: JMenuItem?,
    private val arrowIcon: Icon?,
    private val font: Font,
    private val foreground: Color,
    private val selectionForeground: Color,
    private val disabledForeground: Color,
) {
    /**
     * Read once per painter from the UI defaults, falling back to 2; scaled at paint time and
     * applied only to non-top-level items.
     */
    private val arrowGap =
        FlatUIUtils.getUIInt("MenuItem.acceleratorArrowGap", 2)

    fun paintAccelerator(g: Graphics?, c: JComponent?) {
        g ?: return
        c ?: return
        val menuItem = menuItem ?: return
        // Items that do not implement ShortcutItem get no accelerator drawn at all.
        val shortcutItem = menuItem as? ShortcutItem ?: return

        // do not do anything if we (the menu-item) are hidden
        if (shortcutItem.isHidden) {
            return
        }

        val menu = menuItem as? JMenu
        val isTopLevelMenu = menu?.isTopLevelMenu ?: false
        // An armed item or a selected menu counts as selected and is drawn with the selection
        // color.
        val selected = menuItem.isArmed || menu?.isSelected ?: false

        val acceleratorText = shortcutItem.acceleratorText
        if (acceleratorText == "") return


        // get full area
        val fullArea = Rectangle(menuItem.width, menuItem.height)
        val insets = menuItem.insets
        fullArea.x += insets.left
        fullArea.y += insets.top
        fullArea.width -= insets.left + insets.right
        fullArea.height -= insets.top + insets.bottom

        val viewRect = Rectangle()
        val iconRect = Rectangle()

        // compute arrow icon area
        if (!isTopLevelMenu && arrowIcon != null) {
            // The arrow icon itself is not painted here; its size only reserves room so the text
            // stays clear of it.
            iconRect.width = arrowIcon.iconWidth
            iconRect.height = arrowIcon.iconHeight
        } else
            iconRect.setSize(0, 0)
        iconRect.y = fullArea.y + centerOffset(fullArea.height, iconRect.height)

        // compute accelerator text area
        val fm = menuItem.getFontMetrics(font)
        viewRect.width = SwingUtilities.computeStringWidth(fm, acceleratorText)
        viewRect.height = fm.height
        viewRect.y = fullArea.y + centerOffset(fullArea.height, viewRect.height)

        // layout icon and text horizontally
        val gap = if (!isTopLevelMenu) UIScale.scale(arrowGap) else 0
        if (menuItem.componentOrientation.isLeftToRight) {
            // Example: fullArea.x 4, width 100, icon 8 and gap 2 with text width 30 give icon x 96
            // and text x 64.
            iconRect.x = fullArea.x + fullArea.width - iconRect.width
            viewRect.x = iconRect.x - gap - viewRect.width
        } else {
            iconRect.x = fullArea.x
            viewRect.x = iconRect.x + gap + iconRect.width
        }

        // draw accelerator text
        drawAccelerator(
            menuItem,
            g,
            viewRect,
            acceleratorText,
            foreground,
            selectionForeground,
            disabledForeground,
            selected
        )
    }

    /**
     * Integer halves are subtracted separately, so host 21 and item 10 give 10 - 5 = 5; an item
     * taller than the host yields a negative offset.
     */
    fun centerOffset(hostArea: Int, item: Int) = (hostArea / 2) - (item / 2)

    fun drawAccelerator(
        menuItem: Component,
        g: Graphics,
        rect: Rectangle,
        accelerator: String,
        foreground: Color,
        selectionForeground: Color,
        disabledForeground: Color,
        isSelected: Boolean
    ) {
        val oldFont = g.font

        // The text is drawn with the component's font, and the previous font is put back at the
        // end so later painting is unaffected.
        g.font = menuItem.font

        g.color = if (menuItem.isEnabled) {
            if (isSelected)
                selectionForeground
            else
                foreground
        } else {
            disabledForeground
        }

        val fm = menuItem.getFontMetrics(menuItem.font)
        FlatUIUtils.drawStringUnderlineCharAt(
            this.menuItem,
            g, accelerator, -1,
            rect.x, rect.y + fm.ascent
        )

        g.font = oldFont
    }
}
