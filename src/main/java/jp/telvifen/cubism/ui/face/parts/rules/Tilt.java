package jp.telvifen.cubism.ui.face.parts.rules;

/**
 * How far a part tilts, with the tolerance allowed around it.
 */
public class Tilt implements Rule
{
	final double value;
	final double tolerance;

	Tilt(double value, double tolerance)
	{
		this.value = value;
		this.tolerance = tolerance;
	}

	/**
	 * Both numbers are stored as given, with no range or sign check, so a negative tolerance is
	 * kept.
	 */
	public static Tilt of(double value, double tolerance)
	{
		return new Tilt(value, tolerance);
	}

	public double getValue()
	{
		return value;
	}

	public double getTolerance()
	{
		return tolerance;
	}
}
