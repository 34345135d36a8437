package jp.lanlanex.model3Dp.parts.draw.data;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

import com.telvifen.serialize.SerializableClass;

import jp.lanlanex.model3Dp.IDa;

/**
 * A morph: an image placed on the canvas of the model in the given bounds. The image is kept (and
 * archived) as PNG data.
 */
@SerializableClass
public class DDMorph implements IDrawData
{
	IDa.DrawData drawDataID;
	byte[] imageData;
	/**
	 * Not archived; getImage rebuilds it from imageData on first use.
	 */
	transient BufferedImage image;
	double x, y, width, height;

	public DDMorph()
	{
	}

	public DDMorph(IDa.DrawData drawDataID, BufferedImage image, Rectangle2D bounds)
	{
		this.drawDataID = drawDataID;
		this.image = image;
		if (image != null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				// Encoded once here, so the archived form is PNG. A write failure is rethrown
				// unchecked.
				ImageIO.write(image, "png", out);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			imageData = out.toByteArray();
		}
		// The bounds are read even when the image is null, so they must never be null.
		x = bounds.getX();
		y = bounds.getY();
		width = bounds.getWidth();
		height = bounds.getHeight();
	}

	@Override
	public IDa.DrawData getDrawDataID()
	{
		return drawDataID;
	}

	/** The image of the morph, or null. */
	public BufferedImage getImage()
	{
		// Decoded lazily when only imageData was restored. ImageIO.read gives null for data it
		// cannot read, so the result can stay null and decoding is tried again on the next call.
		if (image == null && imageData != null) {
			try {
				image = ImageIO.read(new ByteArrayInputStream(imageData));
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return image;
	}

	/** The bounds of the morph on the canvas. */
	public Rectangle2D getBoundsRect()
	{
		return new Rectangle2D.Double(x, y, width, height);
	}

	/**
	 * The image of the morph scaled into a transparent width x height image, keeping its aspect
	 * ratio and centred; an empty image when the morph has none.
	 */
	public BufferedImage getThumbnail(int width, int height)
	{
		// Width and height must be positive, otherwise BufferedImage throws
		// IllegalArgumentException.
		BufferedImage thumb = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		BufferedImage image = getImage();
		if (image == null) return thumb;
		// A 200×100 image in a 64×64 box gives s = 0.32, so it is drawn 64×32 at y = 16.
		double s = Math.min(width / (double) image.getWidth(), height / (double) image.getHeight());
		// At least one pixel, so a very thin image is still drawn.
		int w = Math.max(1, (int) Math.round(image.getWidth() * s));
		int h = Math.max(1, (int) Math.round(image.getHeight() * s));
		Graphics2D g = thumb.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(image, (width - w) / 2, (height - h) / 2, w, h, null);
		g.dispose();
		return thumb;
	}

	@Override
	public String toString()
	{
		// valueOf prints a null id as "null" instead of failing.
		return String.valueOf(drawDataID);
	}
}
