package jp.telvifen.euclid.prototype.runtime.math;

/**
 * A 3D vector (a translation or a direction).
 */
public class Transform
{
	public double x;
	public double y;
	public double z;

	public Transform(double x, double y, double z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/** The vector scaled to length 1 (a zero vector is returned as it is). */
	public Transform normalize()
	{
		double len = Math.sqrt(x * x + y * y + z * z);
		// A zero vector is copied as it is instead of giving 0/0 NaNs. A new instance is always
		// returned.
		if (len == 0) return new Transform(x, y, z);
		return new Transform(x / len, y / len, z / len);
	}

	@Override
	public String toString()
	{
		return "(" + x + ", " + y + ", " + z + ")";
	}
}
