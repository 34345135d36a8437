/*
 * Paints an image across a component so its left and right edge columns keep their width while the
 * middle stretches horizontally, and the image height stretches to the component height. The
 * reported size is read from the bound component, but painting measures the component passed in.
 */
package jp.lanlanex.graphics.icon;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;

import javax.swing.Icon;

public class StretchedEdgeIcon implements Icon {
	Image image;
	/**
	 * Stays -1 unless create sets it, and painting draws nothing unless it is positive.
	 */
	int edgeWidth = -1;
	Component component;
	private StretchedEdgeIcon(Component component) {
		this.component = component;
	}
	public static StretchedEdgeIcon create(Component c, Image img, int edgeWidth) {
		StretchedEdgeIcon instance = new StretchedEdgeIcon(c);
		instance.image = img;
		instance.edgeWidth = edgeWidth;
		return instance;
	}
	
	@Override
	public int getIconHeight() {
		return component.getHeight();
	}
	@Override
	public int getIconWidth() {
		return component.getWidth();
	}
	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		Graphics2D g2 = (Graphics2D)g;
		final int width = c.getWidth();
		final int height = c.getHeight();
		final int imgWidth = image.getWidth(null);
		final int imgHeight = image.getHeight(null);
		final int doubleEdge = edgeWidth*2; 

		// Example: a 20-pixel-wide image with edge 5 on a 100x40 component maps source columns
		// 0..5 to 0..5, 5..15 to 5..95 and 15..20 to 95..100, all at height 40.
		if (edgeWidth > 0) {
			// center
			g2.drawImage(image,
					edgeWidth, 0, width  - edgeWidth, height,
					edgeWidth, 0, imgWidth - edgeWidth, imgHeight,
					null);
			//left
			g2.drawImage(image,
					0, 0, edgeWidth, height,
					0, 0, edgeWidth, imgHeight,
					null);
			//right
			g2.drawImage(image,
					width - edgeWidth, 0, width, height,
					imgWidth - edgeWidth, 0,
					imgWidth, imgHeight,
					null);
		}
	}

}
