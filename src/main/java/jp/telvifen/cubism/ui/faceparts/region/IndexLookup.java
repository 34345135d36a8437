/*
 * matchesIndex returns true only when the name is present in nameIndex and maps to exactly the
 * given index, and false otherwise.
 */
package jp.telvifen.cubism.ui.faceparts.region;

import java.util.HashMap;

/**
 * リージョン情報が持つインデックスをルックアップします。
 */
public class IndexLookup
{
	HashMap<String, Integer> nameIndex;

	public boolean matchesIndex(String name, int index)
	{
		Integer found = nameIndex.get(name);
		if(found == null)
		{
			return false;
		}

		if(found.intValue() == index)
		{
			return true;
		}
		return false;
	}
}
