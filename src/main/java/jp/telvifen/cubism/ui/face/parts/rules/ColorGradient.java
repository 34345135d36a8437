package jp.telvifen.cubism.ui.face.parts.rules;

/**
 * The colors of a part, as the stops of a gradient in the given order.
 */
public class ColorGradient implements Rule
{
	final ColorParam[] stops;

	public ColorGradient(ColorParam... stops)
	{
		// The array is copied on the way in and out; the stops themselves are shared.
		this.stops = stops.clone();
	}

	public ColorParam[] getStops()
	{
		return stops.clone();
	}
}
