package jp.lanlanex.design.svg.node;

import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

import jp.lanlanex.design.svg2.SvgContext;

import org.jdom.Element;

/** The SVG rect element; rx/ry round its corners. */
public class SvgRect extends SvgShape {
	public static SvgRect parse(Element e, SvgContext context) {
		SvgRect n = new SvgRect();
		n.parseCommon(e, context);
		// A missing width or height is 0.
		double x = attr(e, "x"), y = attr(e, "y"), w = attr(e, "width"), h = attr(e, "height");
		double rx = attr(e, "rx"), ry = attr(e, "ry");
		// A missing rx or ry takes the other's value.
		if (e.getAttributeValue("rx") == null) rx = ry;
		if (e.getAttributeValue("ry") == null) ry = rx;
		// RoundRectangle2D takes arc diameters, so each radius is doubled: rx=3 gives an arc width
		// of 6.
		n.shape = rx > 0 || ry > 0
				? new RoundRectangle2D.Double(x, y, w, h, rx * 2, ry * 2)
				: new Rectangle2D.Double(x, y, w, h);
		return n;
	}
}
