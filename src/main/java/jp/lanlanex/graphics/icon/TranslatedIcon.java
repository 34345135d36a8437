/*
 * Paints a wrapped icon shifted by a fixed offset, applied as a graphics translation rather than
 * added to the coordinates, and reports the wrapped icon's size.
 */
package jp.lanlanex.graphics.icon;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class TranslatedIcon extends ImageIcon {
	Icon icon;
	int x, y;
	public TranslatedIcon(Icon icon, int x, int y) {
		this.icon = icon;
		this.x = x;
		this.y = y;
	}
	@Override
	public int getIconWidth() {
		return icon.getIconWidth();
	}
	@Override
	public int getIconHeight() {
		return icon.getIconHeight();
	}
	@Override
	public synchronized void paintIcon(Component c, Graphics g, int x, int y) {
		g.translate(this.x, this.y);
		icon.paintIcon(c, g, x, y);
		// Undoes the translation so the caller's graphics keeps its origin.
		g.translate(-this.x, -this.y);
	}
}
