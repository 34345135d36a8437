package jp.lanlanex.design.svg.node;

import jp.lanlanex.design.svg2.SvgContext;

import org.jdom.Element;

/** The SVG polyline element: its points joined, left open. */
public class SvgPolyline extends SvgShape {
	public static SvgPolyline parse(Element e, SvgContext context) {
		SvgPolyline n = new SvgPolyline();
		n.parseCommon(e, context);
		// The same point list as a polygon, but the path is left open.
		n.shape = SvgPolygon.polyline(points(e), false);
		return n;
	}
}
