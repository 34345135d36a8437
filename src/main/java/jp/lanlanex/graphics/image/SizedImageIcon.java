package jp.lanlanex.graphics.image;

import java.awt.Image;
import java.net.URL;

import javax.swing.ImageIcon;

/**
 * An icon of the image at a URL, drawn at the given size.
 */
public class SizedImageIcon extends ImageIcon
{
	public SizedImageIcon(URL url, int width, int height)
	{
		// A width or height of -1 keeps the image's aspect ratio.
		super(new ImageIcon(url).getImage().getScaledInstance(width, height, Image.SCALE_SMOOTH));
	}
}
