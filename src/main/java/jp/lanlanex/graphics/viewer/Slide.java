package jp.lanlanex.graphics.viewer;

import java.awt.Image;

/**
 * One labelled image of an {@link ImagePanel}, placed at (x, y) and scaled; a slide without
 * image is the placeholder named by its label.
 */
class Slide {
	final Image image;
	final String name;
	final double x, y, scaleX, scaleY;

	/**
	 * A placeholder slide: a null image at the origin with unit scale, known only by its label.
	 */
	Slide(String name) {
		this(null, name, 0, 0, 1, 1);
	}

	Slide(Image image, String name, double x, double y, double scaleX, double scaleY) {
		this.image = image;
		this.name = name;
		this.x = x;
		this.y = y;
		this.scaleX = scaleX;
		this.scaleY = scaleY;
	}
}
