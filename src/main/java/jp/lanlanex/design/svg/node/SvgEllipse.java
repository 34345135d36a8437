/*
 * Parses an SVG ellipse into an ellipse shape.
 */
package jp.lanlanex.design.svg.node;

import java.awt.geom.Ellipse2D;

import jp.lanlanex.design.svg2.SvgContext;

import org.jdom.Element;

/** The SVG ellipse element. */
public class SvgEllipse extends SvgShape {
	public static SvgEllipse parse(Element e, SvgContext context) {
		SvgEllipse n = new SvgEllipse();
		n.parseCommon(e, context);
		double cx = attr(e, "cx"), cy = attr(e, "cy"), rx = attr(e, "rx"), ry = attr(e, "ry");
		// rx and ry are half-extents: cx=10 and rx=4 give x=6 and width 8. Missing attributes read
		// as 0.
		n.shape = new Ellipse2D.Double(cx - rx, cy - ry, rx * 2, ry * 2);
		return n;
	}
}
