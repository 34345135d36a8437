package jp.telvifen.cubism.ui.face.parts.rules;

/**
 * Makes points measured relative to the part named by the reference (as fractions of its size).
 */
public class PointFactory
{
	/**
	 * Every point made here names this reference.
	 */
	final String reference;

	public PointFactory(String reference)
	{
		this.reference = reference;
	}

	public RelativePoint point(double x, double y)
	{
		return new RelativePoint(reference, x, y);
	}

	/** The point with the same value on both axes. */
	public RelativePoint uniform(double value)
	{
		// E.g. uniform(0.5) is point(0.5, 0.5).
		return point(value, value);
	}

	/** A point in fractions of the size of the reference part. */
	public static class RelativePoint
	{
		final String reference;
		final double x;
		final double y;

		/**
		 * Package-private: made outside this package only by PointFactory.point.
		 */
		RelativePoint(String reference, double x, double y)
		{
			this.reference = reference;
			this.x = x;
			this.y = y;
		}

		public String getReference()
		{
			return reference;
		}

		public double getX()
		{
			return x;
		}

		public double getY()
		{
			return y;
		}

		@Override
		public String toString()
		{
			return "(" + x + ", " + y + " of " + reference + ")";
		}
	}
}
