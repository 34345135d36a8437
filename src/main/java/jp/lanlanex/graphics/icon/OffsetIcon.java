/*
 * Wraps another icon and paints it shifted by a fixed offset added to the paint position, while
 * reporting the wrapped icon's size unchanged.
 */
package jp.lanlanex.graphics.icon;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

public class OffsetIcon implements Icon {
	int x, y;
	Icon icon;
	
	public OffsetIcon(Icon icon, int x, int y) {
		this.icon = icon;
		this.x = x;
		this.y = y;
	}

	@Override
	public int getIconHeight() {
		return icon.getIconHeight();
	}

	@Override
	public int getIconWidth() {
		return icon.getIconWidth();
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x2, int y2) {
		icon.paintIcon(c, g, x2 + x, y2 + y);
	}
}
