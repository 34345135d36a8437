package jp.telvifen.cubism.ui.face.parts.rules;

/**
 * A named color in HSL (hue in degrees, saturation and lightness 0..1) with how far each may
 * differ from it (the hue by up to the given degrees).
 */
public class ColorParam
{
	final String name;
	final int hue;
	final double saturation;
	final double lightness;
	/**
	 * Each tolerance is how far the matching value may differ from this one, in the same unit. Hue
	 * and its tolerance are whole degrees; the others are fractions. No value is range-checked.
	 */
	final int hueTolerance;
	final double saturationTolerance;
	final double lightnessTolerance;

	public ColorParam(String name, int hue, double saturation, double lightness, int hueTolerance,
			double saturationTolerance, double lightnessTolerance)
	{
		this.name = name;
		this.hue = hue;
		this.saturation = saturation;
		this.lightness = lightness;
		this.hueTolerance = hueTolerance;
		this.saturationTolerance = saturationTolerance;
		this.lightnessTolerance = lightnessTolerance;
	}

	public String getName()
	{
		return name;
	}

	public int getHue()
	{
		return hue;
	}

	public double getSaturation()
	{
		return saturation;
	}

	public double getLightness()
	{
		return lightness;
	}

	public int getHueTolerance()
	{
		return hueTolerance;
	}

	public double getSaturationTolerance()
	{
		return saturationTolerance;
	}

	public double getLightnessTolerance()
	{
		return lightnessTolerance;
	}
}
