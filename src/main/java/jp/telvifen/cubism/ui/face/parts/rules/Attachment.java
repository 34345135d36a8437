package jp.telvifen.cubism.ui.face.parts.rules;

/**
 * The part that a part is attached to (moves with). A part has one main attachment and may have
 * further ones.
 */
public class Attachment implements Rule
{
	final String target;
	final boolean primary;

	/**
	 * Package-private: made outside this package only by to and alsoTo, which set primary.
	 */
	Attachment(String target, boolean primary)
	{
		this.target = target;
		this.primary = primary;
	}

	/** The main attachment. */
	public static Attachment to(String target)
	{
		return new Attachment(target, true);
	}

	/** A further attachment beside the main one. */
	public static Attachment alsoTo(String target)
	{
		return new Attachment(target, false);
	}

	public String getTarget()
	{
		return target;
	}

	/**
	 * True only for attachments made by to.
	 */
	public boolean isPrimary()
	{
		return primary;
	}
}
