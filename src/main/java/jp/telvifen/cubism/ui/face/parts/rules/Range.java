package jp.telvifen.cubism.ui.face.parts.rules;

import jp.telvifen.cubism.ui.face.parts.rules.PointFactory.RelativePoint;

/**
 * The range a part may take, spanned by two points relative to the reference part.
 */
public class Range implements Rule
{
	final RelativePoint from;
	final RelativePoint to;

	/**
	 * Neither point is checked; each carries its own reference part.
	 */
	public Range(RelativePoint from, RelativePoint to)
	{
		this.from = from;
		this.to = to;
	}

	public RelativePoint getFrom()
	{
		return from;
	}

	public RelativePoint getTo()
	{
		return to;
	}
}
