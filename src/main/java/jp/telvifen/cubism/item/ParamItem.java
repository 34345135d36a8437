package jp.telvifen.cubism.item;

import jp.lanlanex.model3Dp.Model;

/**
 * The selected parameter of the model, registered in the editor's selection manager under KEY.
 */
public class ParamItem
{
	public static final String KEY = "jp.telvifen.cubism.item.ParamItem";

	final Model.ParamDef paramDef;

	public ParamItem(Model.ParamDef paramDef)
	{
		this.paramDef = paramDef;
	}

	public Model.ParamDef getParamDef()
	{
		return paramDef;
	}

	@Override
	public String toString()
	{
		// Unlike ArtMeshItem, a null id throws NullPointerException here rather than showing
		// "null".
		return paramDef.getId().toString();
	}
}
