/*
 * Base for region collections; subclasses fill regions, and getRegions returns that same array.
 */
package jp.telvifen.cubism.ui.faceparts.region;

public abstract class RegionSet
{
	protected Region[] regions;

	public Region[] getRegions()
	{
		return regions;
	}
}
