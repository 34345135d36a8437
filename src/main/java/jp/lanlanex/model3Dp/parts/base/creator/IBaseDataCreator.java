package jp.lanlanex.model3Dp.parts.base.creator;

import jp.lanlanex.model3Dp.IDa;

/**
 * Makes one base data (a deformer) of a legacy model; it is shown to the user by its local name.
 */
public interface IBaseDataCreator
{
	/**
	 * ModelUtil.getCreator and PartsData.contains find this creator by this id.
	 */
	public IDa.BaseData getBaseDataID();

	public String getLocalName();
}
