package jp.lanlanex.design.svg.node;

import java.awt.Shape;

/**
 * An SVG element drawn as one outline (path, rect, circle ...), in its own user units.
 */
public abstract class SvgShape extends SvgNode {
	/**
	 * Set by each subclass's parse; null before that.
	 */
	Shape shape;

	public Shape getShape() {
		return shape;
	}
}
