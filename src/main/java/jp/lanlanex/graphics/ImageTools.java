package jp.lanlanex.graphics;

import java.awt.Graphics2D;
import java.awt.AlphaComposite;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.IndexColorModel;
import java.util.Arrays;

/**
 * Pixel-level helpers for BufferedImage: direct access to the backing arrays, fill and copy.
 */
public class ImageTools {

    private ImageTools() {
    }

    /**
     * The backing int array of an int-packed image (TYPE_INT_*); changes write through.
     */
    public static int[] intPixels(BufferedImage image) {
        // Throws ClassCastException for images not backed by ints.
        return ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
    }

    /**
     * The backing byte array of a byte image (TYPE_BYTE_GRAY, TYPE_3BYTE_BGR, ...); changes write
     * through.
     */
    public static byte[] bytePixels(BufferedImage image) {
        return ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
    }

    /**
     * The pixels as ARGB ints: the backing array for int-packed images other than TYPE_INT_RGB and
     * TYPE_INT_BGR, else a copy.
     */
    public static int[] getPixels(BufferedImage image) {
        DataBuffer buffer = image.getRaster().getDataBuffer();
        // TYPE_INT_RGB ints have no alpha byte and TYPE_INT_BGR has its channels swapped, so both
        // go through getRGB, which gives ARGB. Writes to the returned array reach the image only
        // in the backing case.
        if (buffer instanceof DataBufferInt && image.getType() != BufferedImage.TYPE_INT_BGR
                && image.getType() != BufferedImage.TYPE_INT_RGB) {
            return ((DataBufferInt) buffer).getData();
        }
        int w = image.getWidth();
        int h = image.getHeight();
        return image.getRGB(0, 0, w, h, null, 0, w);
    }

    /** Same as [getPixels]. */
    public static int[] pixels(BufferedImage image) {
        return getPixels(image);
    }

    /**
     * Sets every pixel to [value] (an ARGB value for int images; for other types it is converted).
     */
    public static void fill(BufferedImage image, int value) {
        DataBuffer buffer = image.getRaster().getDataBuffer();
        // TYPE_INT_RGB takes this path too: the alpha byte of value lands in unused bits.
        // TYPE_INT_BGR needs setRGB to swap the channels.
        if (buffer instanceof DataBufferInt && image.getType() != BufferedImage.TYPE_INT_BGR) {
            Arrays.fill(((DataBufferInt) buffer).getData(), value);
            return;
        }
        int w = image.getWidth();
        int h = image.getHeight();
        // One row buffer, reused for every row.
        int[] row = new int[w];
        Arrays.fill(row, value);
        for (int y = 0; y < h; y++) {
            image.setRGB(0, y, w, 1, row, 0, w);
        }
    }

    /** Same as [fill]. */
    public static void fillImage(BufferedImage image, int value) {
        fill(image, value);
    }

    /**
     * A new image of the same type and size holding the same pixels.
     */
    public static BufferedImage copy(BufferedImage src) {
        // TYPE_CUSTOM cannot be used to construct an image, so such images become INT_ARGB.
        int type = src.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : src.getType();
        // Indexed types reuse the source palette, so the copied indices keep their colours.
        BufferedImage ret = (type == BufferedImage.TYPE_BYTE_INDEXED || type == BufferedImage.TYPE_BYTE_BINARY)
                ? new BufferedImage(src.getWidth(), src.getHeight(), type, (IndexColorModel) src.getColorModel())
                : new BufferedImage(src.getWidth(), src.getHeight(), type);
        copyInto(src, ret);
        return ret;
    }

    /**
     * Replaces the pixels of [dst] from its top-left corner with those of [src] (alpha included).
     */
    public static void copyInto(BufferedImage src, BufferedImage dst) {
        copyImage(src, dst, 0);
    }

    /**
     * Copies [src] into [dst] replacing the pixels (alpha included), shifted right and down by
     * [offset].
     */
    public static void copyImage(BufferedImage src, BufferedImage dst, int offset) {
        // With the same type and size and no offset, the raster data is copied directly.
        // TYPE_CUSTOM is excluded because its raster layout may differ.
        if (src.getType() == dst.getType() && offset == 0
                && src.getWidth() == dst.getWidth() && src.getHeight() == dst.getHeight()
                && src.getType() != BufferedImage.TYPE_CUSTOM) {
            dst.setData(src.getRaster());
            return;
        }
        Graphics2D g = dst.createGraphics();
        try {
            // Src replaces the destination pixels, alpha included, instead of blending. Pixels
            // outside the drawn area keep their values.
            g.setComposite(AlphaComposite.Src);
            g.drawImage(src, offset, offset, null);
        } finally {
            g.dispose();
        }
    }
}
