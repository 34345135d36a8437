package jp.telvifen.cubism.ui.face.parts.rules;

/**
 * The part that masks (clips) a part.
 */
public class Mask implements Rule
{
	final String target;

	/**
	 * Package-private: made outside this package only by of.
	 */
	Mask(String target)
	{
		this.target = target;
	}

	public static Mask of(String target)
	{
		return new Mask(target);
	}

	public String getTarget()
	{
		return target;
	}
}
