package jp.lanlanex.model3Dp.parts.draw.data;

import jp.lanlanex.model3Dp.IDa;

/**
 * A drawn object of a legacy model, listed in the model's draw context.
 */
public interface IDrawData
{
	/**
	 * PartsData.contains finds this draw data by this id.
	 */
	public IDa.DrawData getDrawDataID();
}
