package jp.lanlanex.model3Dp;

import jp.lanlanex.framework.ID;

/**
 * The id of an element of a legacy model. Each kind of element has its own nested subclass
 * (written as "IDa.BaseData", "IDa.DrawData" in the model files); ids are equal when they are of
 * the same class and have the same name.
 */
public abstract class IDa extends ID
{
	/**
	 * Only the nested kinds are created; the subclass says which kind of element the id names.
	 */
	protected IDa()
	{
		super();
	}

	/**
	 * The string is the name written for the element in the model files.
	 */
	protected IDa(String id)
	{
		super(id);
	}

	/** The id of a base data (a deformer) of the model. */
	public static class BaseData extends IDa
	{
		public BaseData()
		{
			super();
		}

		public BaseData(String id)
		{
			super(id);
		}
	}

	/** The id of a draw data (a drawn object, such as a morph) of the model. */
	public static class DrawData extends IDa
	{
		public DrawData()
		{
			super();
		}

		public DrawData(String id)
		{
			super(id);
		}
	}
}
