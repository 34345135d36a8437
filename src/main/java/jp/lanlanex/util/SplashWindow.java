package jp.lanlanex.util;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JWindow;

/**
 * A window shown while the program starts: an image with the title and version written on it.
 */
public class SplashWindow extends JWindow
{
	/**
	 * Kept in a field because every repaint draws it again.
	 */
	private final BufferedImage image;

	SplashWindow(BufferedImage image, String title, String version, int x, int y, int fontStyle, Color color, int fontSize)
	{
		this.image = image;
		JComponent view = new JComponent() {
			@Override
			protected void paintComponent(Graphics g) {
				Graphics2D g2 = (Graphics2D) g;
				// The image is drawn first so the texts land on top. A BufferedImage is already
				// loaded, so no observer is needed.
				g2.drawImage(SplashWindow.this.image, 0, 0, null);
				g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				g2.setColor(color);
				g2.setFont(new Font(Font.DIALOG, fontStyle, fontSize));
				// y is the baseline of the title, not its top. The version goes one font line
				// height below it.
				int line = g2.getFontMetrics().getHeight();
				if (title != null) g2.drawString(title, x, y);
				if (version != null) g2.drawString(version, x, y + line);
			}
		};
		setContentPane(view);
		// The window is exactly the image's size, so text drawn past the image's edges is cut off.
		setSize(image.getWidth(), image.getHeight());
		// Must come after setSize, since centring uses the window's size.
		setLocationRelativeTo(null);
	}

	/**
	 * Builds the splash (not yet shown) from the image at the URL; the texts are drawn from
	 * (x, y) in the given font style (Font.PLAIN, BOLD, ITALIC bits), color and point size.
	 */
	public static SplashWindow create(URL imageUrl, String title, String version, int x, int y, int fontStyle, Color color, int fontSize) throws IOException
	{
		BufferedImage image = ImageIO.read(imageUrl);
		// ImageIO.read gives null when no reader fits the data. This turns that into an
		// IOException, so callers handle a single error type.
		if (image == null) throw new IOException("not an image : " + imageUrl);
		return new SplashWindow(image, title, version, x, y, fontStyle, color, fontSize);
	}
}
