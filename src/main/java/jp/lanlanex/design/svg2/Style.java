/*
 * Mutable paint and stroke settings; parseStyle sets fill, stroke, strokeWidth and stopColor.
 */
package jp.lanlanex.design.svg2;

import jp.lanlanex.design.gradient.ColorSource;

public class Style {
	public ColorSource fill;
	public ColorSource stroke;
	public float strokeWidth;
	public float miterLimit  = 4;
	public int linecap  = 1;
	public int linejoin = 1;

	public ColorSource stopColor;
}
