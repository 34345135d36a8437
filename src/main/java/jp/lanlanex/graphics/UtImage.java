package jp.lanlanex.graphics;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.imageio.ImageIO;

/**
 * Loading, copying and clearing of images.
 */
public class UtImage {

    private UtImage() {
    }

    public static Image getImage(URL url) {
        return getImage(url, true);
    }

    /**
     * Loads an image file.
     *
     * @param sync true: read completely now; false: a toolkit image that loads on first drawing
     */
    public static Image getImage(URL url, boolean sync) {
        if (!sync) {
            // Returns at once. A load failure shows only later, not as an exception here.
            return Toolkit.getDefaultToolkit().createImage(url);
        }
        return getBufferedImage(url);
    }

    public static Image getImage(File file, boolean sync) {
        try {
            return getImage(file.toURI().toURL(), sync);
        } catch (MalformedURLException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static BufferedImage getBufferedImage(URL url) {
        try {
            // ImageIO.read returns null when no reader handles the data. That becomes an
            // UncheckedIOException, so the result is never null.
            BufferedImage image = ImageIO.read(url);
            if (image == null) {
                throw new IOException("not an image : " + url);
            }
            return image;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * A copy of [image] as a BufferedImage of the same type (INT_ARGB for other images).
     */
    public static BufferedImage clone(Image image) {
        // A toolkit image that is not loaded yet reports -1, and the BufferedImage constructor
        // then throws.
        int w = image.getWidth(null);
        int h = image.getHeight(null);
        int type = BufferedImage.TYPE_INT_ARGB;
        if (image instanceof BufferedImage && ((BufferedImage) image).getType() != BufferedImage.TYPE_CUSTOM) {
            type = ((BufferedImage) image).getType();
        }
        BufferedImage ret = new BufferedImage(w, h, type);
        Graphics2D g = ret.createGraphics();
        // Src copies alpha as it is instead of blending with the empty target.
        g.setComposite(AlphaComposite.Src);
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return ret;
    }

    /** Makes every pixel transparent (black for images without alpha). */
    public static void clear(BufferedImage image) {
        Graphics2D g = image.createGraphics();
        // Clear writes zero to every channel.
        g.setComposite(AlphaComposite.Clear);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.dispose();
    }

    public static boolean hasAlpha(BufferedImage image) {
        return image.getColorModel().hasAlpha();
    }

    /**
     * An opaque copy of [image] for formats without alpha: the pixels drawn over white, in an
     * RGB image; [scale] enlarges it by that factor.
     */
    public static BufferedImage createSameTypeImage(BufferedImage image, int scale) {
        // scale must be 1 or more: 0 gives an empty size, which the constructor rejects. Example:
        // 10x8 at scale 2 gives 20x16.
        int w = image.getWidth() * scale;
        int h = image.getHeight() * scale;
        BufferedImage ret = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = ret.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        // The white fill shows through transparent pixels.
        g.fillRect(0, 0, w, h);
        g.drawImage(image, 0, 0, w, h, null);
        g.dispose();
        return ret;
    }
}
