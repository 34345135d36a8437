/*
 * Parses an SVG circle into an ellipse shape.
 */
package jp.lanlanex.design.svg.node;

import java.awt.geom.Ellipse2D;

import jp.lanlanex.design.svg2.SvgContext;

import org.jdom.Element;

/** The SVG circle element. */
public class SvgCircle extends SvgShape {
	public static SvgCircle parse(Element e, SvgContext context) {
		SvgCircle n = new SvgCircle();
		n.parseCommon(e, context);
		double cx = attr(e, "cx"), cy = attr(e, "cy"), r = attr(e, "r");
		// The bounding box reaches r on each side of the centre: cx=10, cy=5, r=3 gives x=7, y=2
		// and a 6×6 size.
		n.shape = new Ellipse2D.Double(cx - r, cy - r, r * 2, r * 2);
		return n;
	}
}
