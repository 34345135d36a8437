package jp.telvifen.cubism.item;

import jp.lanlanex.model3Dp.parts.draw.data.IDrawData;

/**
 * The selected art mesh (draw data) of the model, registered in the editor's selection manager
 * under KEY.
 */
public class ArtMeshItem
{
	public static final String KEY = "jp.telvifen.cubism.item.ArtMeshItem";

	final IDrawData drawData;

	public ArtMeshItem(IDrawData drawData)
	{
		this.drawData = drawData;
	}

	public IDrawData getDrawData()
	{
		return drawData;
	}

	@Override
	public String toString()
	{
		// A null id shows as "null" rather than throwing.
		return String.valueOf(drawData.getDrawDataID());
	}
}
