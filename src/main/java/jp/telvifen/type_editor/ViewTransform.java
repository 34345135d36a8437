package jp.telvifen.type_editor;

import java.awt.geom.AffineTransform;

/**
 * The transform from model (image) coordinates to the coordinates of the view showing them.
 */
public class ViewTransform extends AffineTransform
{
	public ViewTransform(AffineTransform t)
	{
		// Copies the matrix of t, so changing t later does not change this view transform.
		super(t);
	}
}
