package jp.lanlanex.model3Dp.parts;

import java.util.ArrayList;
import java.util.List;

import com.telvifen.serialize.SerializableClass;

import jp.lanlanex.framework.ID;
import jp.lanlanex.model3Dp.parts.base.creator.IBaseDataCreator;
import jp.lanlanex.model3Dp.parts.draw.data.IDrawData;

/**
 * A part of a legacy model: the base data (deformers) and draw data that belong to it, shown to
 * the user by its local name.
 */
@SerializableClass
public class PartsData
{
	/**
	 * Empty by default, so a part made without a name prints as empty text.
	 */
	String localName = "";
	final ArrayList<IBaseDataCreator> baseDataCreators = new ArrayList<IBaseDataCreator>();
	final ArrayList<IDrawData> drawDataList = new ArrayList<IDrawData>();

	public PartsData()
	{
	}

	public PartsData(String localName)
	{
		this.localName = localName;
	}

	public String getLocalName()
	{
		return localName;
	}

	public List<IBaseDataCreator> getBaseDataCreators()
	{
		// The list itself is returned, not a copy, so callers edit the part directly.
		return baseDataCreators;
	}

	public List<IDrawData> getDrawDataList()
	{
		return drawDataList;
	}

	/** Whether the base data or draw data with the id belongs to this part. */
	public boolean contains(ID id)
	{
		for (IBaseDataCreator c : baseDataCreators) {
			// id.equals is called, so id must not be null. Base data is checked before draw data.
			if (id.equals(c.getBaseDataID())) return true;
		}
		for (IDrawData d : drawDataList) {
			if (id.equals(d.getDrawDataID())) return true;
		}
		return false;
	}

	@Override
	public String toString()
	{
		return localName;
	}
}
