package jp.telvifen.cubism.ui.face.parts.rules;

/**
 * How far a part fades: by the amount alone, at a depth, or relative to another part up to a
 * maximum.
 */
public class Fade implements Rule
{
	final double amount;
	/** The depth, NaN when the fade has none. */
	final double depth;
	/** The part the fade is relative to, null when none. */
	final String reference;
	final double max;

	/**
	 * Package-private. The factories leave depth NaN and reference null unless they are given.
	 */
	Fade(double amount, double depth, String reference, double max)
	{
		this.amount = amount;
		this.depth = depth;
		this.reference = reference;
		this.max = max;
	}

	public static Fade of(double amount)
	{
		// Without a reference the max is 1.0; only relativeTo sets another.
		return new Fade(amount, Double.NaN, null, 1.0);
	}

	public static Fade ofDepth(double amount, double depth)
	{
		return new Fade(amount, depth, null, 1.0);
	}

	public static Fade relativeTo(double amount, String reference, double max)
	{
		return new Fade(amount, Double.NaN, reference, max);
	}

	public double getAmount()
	{
		return amount;
	}

	public double getDepth()
	{
		// Test with Double.isNaN, since NaN == NaN is false.
		return depth;
	}

	public String getReference()
	{
		return reference;
	}

	public double getMax()
	{
		return max;
	}
}
