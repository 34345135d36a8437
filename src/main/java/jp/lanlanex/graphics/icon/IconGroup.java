/*
 * Combines several icons into one by painting each, in the order added, at its stored offset from
 * the point where the group is painted, so later icons draw over earlier ones.
 */
package jp.lanlanex.graphics.icon;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.ArrayList;

import javax.swing.Icon;

public class IconGroup implements Icon {
	/**
	 * The reported size comes only from the constructor and is not derived from the placed icons.
	 */
	int width, height;
	ArrayList<Placement> icons = new ArrayList<Placement>();
	

	public IconGroup(int width, int height) {
		this.width = width;
		this.height = height;
	}
	
	public void add(Icon icon, int x, int y) {
		icons.add(new Placement(icon, x, y));
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		Graphics2D g2 = (Graphics2D)g;
		for(Placement pl : icons) {
			pl.icon.paintIcon(c, g2, x + pl.x, y + pl.y);
		}
	}
	
	@Override
	public int getIconWidth() {
		return width;
	}

	@Override
	public int getIconHeight() {
		return height;
	}
	
	class Placement {
		Icon icon;
		int x,y;
		public Placement(Icon icon, int x, int y) {
			this.icon = icon;
			this.x = x;
			this.y = y;
		}
	}

}
