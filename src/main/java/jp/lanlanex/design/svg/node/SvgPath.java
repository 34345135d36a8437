/*
 * Parses an SVG path element: first the common style and transform, then the d attribute's tokens,
 * built into a Java2D path. build walks the token list once. A String token starts a command and
 * the Double tokens that follow are its arguments. Across commands it tracks the current point,
 * the subpath start and the last control point. A missing d gives an empty path. An unsupported
 * command or broken data stops the build and is reported to the context, and the segments built so
 * far are kept.
 */
package jp.lanlanex.design.svg.node;

import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;

import jp.lanlanex.design.svg2.SvgContext;
import jp.lanlanex.design.svg2.SvgParser;

import org.jdom.Element;

/**
 * The SVG path element, built from its d attribute. Elliptical arcs are drawn as straight lines
 * to their end points.
 */
public class SvgPath extends SvgShape {
	public static SvgPath parse(Element e, SvgContext context) {
		SvgPath n = new SvgPath();
		n.parseCommon(e, context);
		String d = e.getAttributeValue("d");
		n.shape = build(d == null ? new ArrayList<>() : SvgParser.parsePathData(d), context);
		return n;
	}

	static Path2D build(ArrayList<Object> data, SvgContext context) {
		Path2D.Double path = new Path2D.Double();
		char cmd = 0;
		double x = 0, y = 0, sx = 0, sy = 0;   // current point, subpath start
		double cx = 0, cy = 0;                 // last control point (for S and T)
		char last = 0;
		int i = 0;
		// Numbers that follow with no new command letter repeat the last command, as SVG allows.
		while (i < data.size()) {
			Object o = data.get(i);
			if (o instanceof String) {
				cmd = ((String) o).charAt(0);
				i++;
				// Z takes no arguments; it closes the subpath and moves the current point back to
				// the subpath start.
				if (cmd == 'Z' || cmd == 'z') {
					path.closePath();
					x = sx; y = sy;
					last = cmd;
					continue;
				}
			}
			// Numbers that come before any command are skipped.
			if (cmd == 0) { i++; continue; }
			boolean rel = Character.isLowerCase(cmd);
			// Relative commands are offset from the current point: at (10,5), l 2 3 goes to
			// (12,8).
			double ox = rel ? x : 0, oy = rel ? y : 0;
			try {
				switch (Character.toUpperCase(cmd)) {
				case 'M':
					x = ox + num(data, i); y = oy + num(data, i + 1); i += 2;
					path.moveTo(x, y);
					sx = x; sy = y;
					// Further pairs after a moveto are linetos.
					cmd = rel ? 'l' : 'L';
					break;
				case 'L':
					x = ox + num(data, i); y = oy + num(data, i + 1); i += 2;
					path.lineTo(x, y);
					break;
				case 'H':
					x = ox + num(data, i); i += 1;
					path.lineTo(x, y);
					break;
				case 'V':
					y = oy + num(data, i); i += 1;
					path.lineTo(x, y);
					break;
				case 'C': {
					double x1 = ox + num(data, i), y1 = oy + num(data, i + 1);
					cx = ox + num(data, i + 2); cy = oy + num(data, i + 3);
					x = ox + num(data, i + 4); y = oy + num(data, i + 5); i += 6;
					path.curveTo(x1, y1, cx, cy, x, y);
					break;
				}
				case 'S': {
					// The first control point mirrors the previous C or S control point. After any
					// other command it is the current point itself.
					Point2D.Double r = reflect(last, "CcSs", x, y, cx, cy);
					cx = ox + num(data, i); cy = oy + num(data, i + 1);
					x = ox + num(data, i + 2); y = oy + num(data, i + 3); i += 4;
					path.curveTo(r.x, r.y, cx, cy, x, y);
					break;
				}
				case 'Q':
					cx = ox + num(data, i); cy = oy + num(data, i + 1);
					x = ox + num(data, i + 2); y = oy + num(data, i + 3); i += 4;
					path.quadTo(cx, cy, x, y);
					break;
				case 'T': {
					// Storing the mirrored point as the control point lets a chain of T commands
					// keep mirroring.
					Point2D.Double r = reflect(last, "QqTt", x, y, cx, cy);
					cx = r.x; cy = r.y;
					x = ox + num(data, i); y = oy + num(data, i + 1); i += 2;
					path.quadTo(cx, cy, x, y);
					break;
				}
				case 'A':
					// Only the end point (arguments 6 and 7) is used. The radii, rotation and
					// flags are stepped over so that the next command lines up.
					x = ox + num(data, i + 5); y = oy + num(data, i + 6); i += 7;
					path.lineTo(x, y);
					break;
				default:
					context.addMessage("Not supported path command : " + cmd);
					return path;
				}
			} catch (RuntimeException ex) {
				context.addMessage("Broken path data at " + i);
				return path;
			}
			// Records the command as it now stands, so after M it is L or l, and a following S or
			// T does not mirror.
			last = cmd;
		}
		return path;
	}

	private static double num(ArrayList<Object> data, int i) {
		return (Double) data.get(i);
	}

	/** The first control point of a smooth curve: the last one mirrored, or the current point. */
	private static Point2D.Double reflect(char last, String curves, double x, double y, double cx, double cy) {
		// With current point (10,10) and last control point (8,6), this gives (12,14).
		if (last != 0 && curves.indexOf(last) >= 0) return new Point2D.Double(2 * x - cx, 2 * y - cy);
		return new Point2D.Double(x, y);
	}
}
