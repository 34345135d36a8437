package jp.lanlanex.design.svg.node;

import java.awt.geom.AffineTransform;

import jp.lanlanex.design.svg2.Node2;
import jp.lanlanex.design.svg2.Style;
import jp.lanlanex.design.svg2.SvgContext;
import jp.lanlanex.design.svg2.SvgParser;

import org.jdom.Element;

/**
 * A parsed SVG element: its document-order index, paint style and transform.
 */
public abstract class SvgNode implements Node2 {
	int index;
	final Style style = new Style();
	AffineTransform transform;

	@Override
	public void setIndex(int index) {
		this.index = index;
	}

	public int getIndex() {
		return index;
	}

	public Style getStyle() {
		return style;
	}

	/** The element's own transform, or null when it has none. */
	public AffineTransform getTransform() {
		return transform;
	}

	/**
	 * Reads the presentation attributes (fill, stroke, stroke-width), then the style attribute,
	 * whose declarations take precedence, then the transform.
	 */
	void parseCommon(Element e, SvgContext context) {
		style.fill = SvgParser.parseFill(e.getAttributeValue("fill"), context);
		style.stroke = SvgParser.parseStroke(e.getAttributeValue("stroke"), context);
		String w = e.getAttributeValue("stroke-width");
		// Without a stroke-width attribute the width is 1; the style attribute, read next, can
		// replace it.
		style.strokeWidth = w == null ? 1 : (float) number(w);
		SvgParser.parseStyle(style, e.getAttributeValue("style"), context);
		transform = SvgParser.parseTransform(e.getAttributeValue("transform"), context);
	}

	/** A length attribute in user units ("12", "12px"); 0 when absent. */
	static double attr(Element e, String name) {
		String s = e.getAttributeValue(name);
		return s == null ? 0 : number(s);
	}

	static double number(String s) {
		s = s.trim();
		// Only a px suffix is stripped; any other unit, such as "12pt", makes parseDouble throw
		// NumberFormatException.
		if (s.endsWith("px")) s = s.substring(0, s.length() - 2);
		return Double.parseDouble(s);
	}

	/** The numbers of a points attribute ("x1,y1 x2,y2 ..."). */
	static double[] points(Element e) {
		String s = e.getAttributeValue("points");
		// A missing or blank points attribute gives an empty array, and so an empty outline.
		if (s == null || s.trim().isEmpty()) return new double[0];
		String[] t = s.trim().split("[\\s,]+");
		// Clearing the low bit drops an odd trailing number: 5 numbers give 4, that is two points.
		double[] v = new double[t.length & ~1];
		for (int i = 0; i < v.length; i++) v[i] = Double.parseDouble(t[i]);
		return v;
	}
}
