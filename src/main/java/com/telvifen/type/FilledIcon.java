package com.telvifen.type;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * An icon painted over a filled rectangle of the icon background colour, which the user sets in
 * the preferences and which all filled icons share.
 */
public class FilledIcon implements Icon {

    /**
     * Starts fully transparent, so nothing is filled until a colour is set. The field is volatile
     * so a change is seen by whichever thread paints next.
     */
    private static volatile Color backgroundColor = new Color(0, 0, 0, 0);

    private final Icon icon;

    public FilledIcon(Icon icon) {
        this.icon = icon;
    }

    public static void setBackgroundColor(Color color) {
        backgroundColor = color;
    }

    public static Color getBackgroundColor() {
        return backgroundColor;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        // Read once so that a concurrent change cannot swap the colour between the check and the
        // fill.
        Color bg = backgroundColor;
        // A null or fully transparent colour skips the fill.
        if (bg != null && bg.getAlpha() != 0) {
            Color old = g.getColor();
            g.setColor(bg);
            g.fillRect(x, y, getIconWidth(), getIconHeight());
            // Restores the caller's colour before the wrapped icon paints.
            g.setColor(old);
        }
        icon.paintIcon(c, g, x, y);
    }

    @Override
    public int getIconWidth() {
        // The size is the wrapped icon's; the fill covers exactly that area.
        return icon.getIconWidth();
    }

    @Override
    public int getIconHeight() {
        return icon.getIconHeight();
    }
}
