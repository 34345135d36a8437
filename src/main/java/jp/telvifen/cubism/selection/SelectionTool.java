package jp.telvifen.cubism.selection;

import java.util.ArrayList;
import java.util.List;

import jp.lanlanex.framework.ID;

/**
 * The selected parameters (by id), registered in the editor's selection manager under KEY.
 */
public class SelectionTool
{
	public static final String KEY = "jp.telvifen.cubism.selection.SelectionTool";

	final ArrayList<ID.Param> selected = new ArrayList<ID.Param>();

	public void clear()
	{
		selected.clear();
	}

	/** Makes the parameter the only selected one. */
	public void select(ID.Param id)
	{
		// Through select the list never holds more than one id.
		selected.clear();
		selected.add(id);
	}

	public List<ID.Param> getSelected()
	{
		// A copy: changing it does not change the selection.
		return new ArrayList<ID.Param>(selected);
	}

	@Override
	public String toString()
	{
		return "SelectionTool " + selected;
	}
}
