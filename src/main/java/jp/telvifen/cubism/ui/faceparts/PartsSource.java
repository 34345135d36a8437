/*
 * Base type for anything that supplies an array of Part2.
 */
package jp.telvifen.cubism.ui.faceparts;

abstract public class PartsSource
{
	public abstract Part2[] getParts();
}
