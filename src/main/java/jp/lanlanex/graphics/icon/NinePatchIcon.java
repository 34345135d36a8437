/*
 * Paints an image as a nine-patch over a whole component. The corners are copied at their own
 * size, the edges stretch along one axis and the center stretches both ways, so the border
 * thickness holds at any size. The factories fix the image and insets, and the reported size is
 * read from the bound component on each call.
 */
package jp.lanlanex.graphics.icon;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.geom.AffineTransform;

import javax.swing.Icon;

public class NinePatchIcon implements Icon {
	Image image;
	Insets insets;
	/**
	 * A shift applied to the graphics transform before drawing; it starts at zero.
	 */
	int offsetX = 0, offsetY = 0;
	Component component;
	private NinePatchIcon(Component component) {
		this.component = component;
	}
	public static NinePatchIcon create(Component c, Image img, int edgeWidth) {
		NinePatchIcon instance = new NinePatchIcon(c);
		instance.image = img;
		instance.insets = new Insets(edgeWidth, edgeWidth, edgeWidth, edgeWidth);
		return instance;
	}
	/**
	 * hs sets the left and right insets, and vs sets the top and bottom ones.
	 */
	public static NinePatchIcon create(Component c, Image img, int hs, int vs) {
		NinePatchIcon instance = new NinePatchIcon(c);
		instance.image = img;
		instance.insets = new Insets(vs, hs, vs, hs);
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
		// Sizes come from the component passed to paintIcon, and drawing starts at that
		// component's origin plus the offset.
		final int width = c.getWidth();
		final int height = c.getHeight();
		final int imgWidth = image.getWidth(null);
		final int imgHeight = image.getHeight(null);
		AffineTransform atBack = g2.getTransform();
		g2.translate(offsetX, offsetY);

		// Example: a 30x30 image with 10-pixel insets on a 100x50 component keeps each 10x10
		// corner. It stretches source center 10..20 by 10..20 onto 10..90 by 10..40.
		if (insets != null) {

			// center
			g2.drawImage(image,
					insets.left, insets.top, width  - insets.right, height - insets.bottom,
					insets.left, insets.top, imgWidth - insets.right, imgHeight - insets.bottom,
					null);
			// top-left
			g2.drawImage(image,
					0, 0, insets.left, insets.top,
					0, 0, insets.left, insets.top,
					null);
			// left
			g2.drawImage(image,
					0, insets.top, insets.left, height - insets.bottom,
					0, insets.top, insets.left, imgHeight - insets.bottom,
					null);
			// bottom-left
			g2.drawImage(image,
					0, height - insets.bottom, insets.left, height,
					0, imgHeight - insets.bottom, insets.left, imgHeight,
					null);
			// top-right
			g2.drawImage(image,
					width - insets.right, 0, width, insets.top,
					imgWidth - insets.right, 0, imgWidth, insets.top,
					null);
			//right
			g2.drawImage(image,
					width - insets.right, insets.top, width, height - insets.bottom,
					imgWidth - insets.right, insets.top,
					imgWidth, imgHeight - insets.bottom,
					null);
			// bottom-right
			g2.drawImage(image,
					width - insets.right, height - insets.bottom, width, height,
					imgWidth - insets.right, imgHeight - insets.bottom,
					imgWidth, imgHeight,
					null);

			// top
			g2.drawImage(image,
					insets.left, 0, width - insets.right, insets.top,
					insets.left, 0, imgWidth - insets.right, insets.top,
					null);
			// bottom
			g2.drawImage(image,
					insets.left, height - insets.bottom, width - insets.right, height,
					insets.left, imgHeight - insets.bottom,
					imgWidth - insets.right, imgHeight,
					null);

		}
		// Puts back the transform saved before the translate, so the caller's graphics is left as
		// it was.
		g2.setTransform(atBack);
	}
}
