package jp.lanlanex.design.layer;

import java.awt.Color;
import java.awt.Dimension;

import com.telvifen.serialize.SerializableClass;

import jp.lanlanex.util.PropertyStore;

/**
 * The canvas of a legacy model: its size in pixels (the logical size is the pixel size) and its
 * background color.
 */
@SerializableClass
public class ImageCanvas
{
	int pixelWidth;
	int pixelHeight;
	/** 0xAARRGGBB */
	int background = 0xFFFFFFFF;

	public ImageCanvas(int width, int height)
	{
		this.pixelWidth = width;
		this.pixelHeight = height;
	}

	/**
	 * The default canvas size the user set (stored under this class's name by
	 * CImageCanvas.setDefaultSize), or the given size when none is set.
	 */
	public static Dimension getDefaultSize(int width, int height)
	{
		// The class name is written out, so renaming the class does not move the stored values.
		return new Dimension(
				toInt(PropertyStore.getProperty("jp.lanlanex.design.layer.ImageCanvas", "defaultW", width), width),
				toInt(PropertyStore.getProperty("jp.lanlanex.design.layer.ImageCanvas", "defaultH", height), height));
	}

	private static int toInt(Object o, int def)
	{
		try {
			// Numbers are truncated by intValue; text is trimmed. Null or "12.5" throws and gives
			// def.
			int v = o instanceof Number ? ((Number) o).intValue() : Integer.parseInt(String.valueOf(o).trim());
			// Zero or negative sizes also give def.
			return v > 0 ? v : def;
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public int getPixelWidth()
	{
		return pixelWidth;
	}

	public int getPixelHeight()
	{
		return pixelHeight;
	}

	public int getLogicalWidth()
	{
		// The logical size always equals the pixel size.
		return pixelWidth;
	}

	public int getLogicalHeight()
	{
		return pixelHeight;
	}

	public Color getBackground()
	{
		return new Color(background, true);
	}
}
