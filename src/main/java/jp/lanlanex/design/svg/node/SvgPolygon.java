/*
 * Parses an SVG polygon into a closed path. polyline builds the path shared with polyline
 * elements.
 */
package jp.lanlanex.design.svg.node;

import java.awt.geom.Path2D;

import jp.lanlanex.design.svg2.SvgContext;

import org.jdom.Element;

/** The SVG polygon element: its points joined and closed. */
public class SvgPolygon extends SvgShape {
	public static SvgPolygon parse(Element e, SvgContext context) {
		SvgPolygon n = new SvgPolygon();
		n.parseCommon(e, context);
		n.shape = polyline(points(e), true);
		return n;
	}

	static Path2D polyline(double[] p, boolean closed) {
		Path2D.Double path = new Path2D.Double();
		// Reads the numbers in pairs; the i+1 guard stops before a trailing odd number.
		for (int i = 0; i + 1 < p.length; i += 2) {
			if (i == 0) path.moveTo(p[i], p[i + 1]);
			else path.lineTo(p[i], p[i + 1]);
		}
		// An empty point list gives an empty path and no close.
		if (closed && p.length >= 2) path.closePath();
		return path;
	}
}
