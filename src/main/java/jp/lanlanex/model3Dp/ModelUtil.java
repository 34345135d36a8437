package jp.lanlanex.model3Dp;

import jp.lanlanex.framework.ID;
import jp.lanlanex.model3Dp.parts.PartsData;
import jp.lanlanex.model3Dp.parts.base.creator.IBaseDataCreator;

/**
 * Look-ups over the parts of a legacy model.
 */
public class ModelUtil
{
	/** The creator of the base data in the model, or null when no part has it. */
	public static IBaseDataCreator getCreator(Model model, IDa.BaseData base)
	{
		for (PartsData parts : model.getPartsDataList()) {
			for (IBaseDataCreator c : parts.getBaseDataCreators()) {
				// The first part holding the id wins. base.equals is called, so base must not be
				// null.
				if (base.equals(c.getBaseDataID())) return c;
			}
		}
		return null;
	}

	/** The part that holds the base data or draw data with the id, or null. */
	public static PartsData getParts(Model model, ID id)
	{
		for (PartsData parts : model.getPartsDataList()) {
			// Parts are searched in list order, and the first match is returned.
			if (parts.contains(id)) return parts;
		}
		return null;
	}

	/** Whether the model may be edited and exported (false for one read from a read-only file). */
	public static boolean isEditable(Model model)
	{
		// Kept as a helper so Java callers can ask through ModelUtil.
		return model.isEditable();
	}
}
