/*
 * Parses an SVG line into a line segment shape.
 */
package jp.lanlanex.design.svg.node;

import java.awt.geom.Line2D;

import jp.lanlanex.design.svg2.SvgContext;

import org.jdom.Element;

/** The SVG line element. */
public class SvgLine extends SvgShape {
	public static SvgLine parse(Element e, SvgContext context) {
		SvgLine n = new SvgLine();
		n.parseCommon(e, context);
		// Missing endpoints read as 0, so a line with only x2 set starts at the origin.
		n.shape = new Line2D.Double(attr(e, "x1"), attr(e, "y1"), attr(e, "x2"), attr(e, "y2"));
		return n;
	}
}
