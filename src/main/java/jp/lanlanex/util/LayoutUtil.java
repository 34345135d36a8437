package jp.lanlanex.util;

import java.awt.Insets;

/**
 * Insets for borders and margins.
 */
public class LayoutUtil
{
	/** The same inset on all four sides. */
	public static Insets uniformInsets(int n)
	{
		return new Insets(n, n, n, n);
	}

	public static Insets insets(int n)
	{
		return uniformInsets(n);
	}

	public static Insets insets(int top, int left, int bottom, int right)
	{
		// The order is top, left, bottom, right, as in Insets, not clockwise from the top.
		return new Insets(top, left, bottom, right);
	}
}
