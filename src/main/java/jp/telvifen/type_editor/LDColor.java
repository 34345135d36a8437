package jp.telvifen.type_editor;

/**
 * An immutable sRGB color with alpha, packed as 0xAARRGGBB.
 */
public class LDColor
{
	public static final LDColor WHITE = new LDColor(0xffffffff);
	public static final LDColor LIGHT_GRAY = new LDColor(0xffc0c0c0);
	public static final LDColor GRAY = new LDColor(0xff808080);
	public static final LDColor DARK_GRAY = new LDColor(0xff404040);
	public static final LDColor BLACK = new LDColor(0xff000000);
	public static final LDColor RED = new LDColor(0xffff0000);
	public static final LDColor GREEN = new LDColor(0xff00ff00);
	public static final LDColor CYAN = new LDColor(0xff00ffff);

	private final int argb;

	/** The color of the packed value 0xAARRGGBB. */
	public LDColor(int argb)
	{
		this.argb = argb;
	}

	public int getARGB()
	{
		return argb;
	}

	public int getRed()
	{
		// The signed shift is fine here because the mask drops any sign bits.
		return (argb >> 16) & 0xff;
	}

	public int getGreen()
	{
		return (argb >> 8) & 0xff;
	}

	public int getBlue()
	{
		return argb & 0xff;
	}

	public int getAlpha()
	{
		// The unsigned shift and mask give 0..255, so 0xff000000 yields 255, not -1.
		return (argb >>> 24) & 0xff;
	}

	/** The components as 0..1 floats in the order r, g, b, a. */
	public float[] toFloats()
	{
		// Dividing by 255f makes 0xff exactly 1.0 and 0x80 about 0.502.
		return new float[] { getRed() / 255f, getGreen() / 255f, getBlue() / 255f, getAlpha() / 255f };
	}

	@Override
	public boolean equals(Object o)
	{
		// Equality depends on the packed value alone, so colors with equal components are equal.
		return o instanceof LDColor && ((LDColor) o).argb == argb;
	}

	@Override
	public int hashCode()
	{
		return argb;
	}

	@Override
	public String toString()
	{
		// %08x keeps leading zeros, so 0x00ff0000 prints as LDColor[#00ff0000].
		return String.format("LDColor[#%08x]", argb);
	}
}
