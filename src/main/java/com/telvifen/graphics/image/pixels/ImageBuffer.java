/*
 * Wraps a BufferedImage with direct access to its int pixel array and size; the image must be
 * backed by a DataBufferInt, or the constructor's cast fails.
 */
package com.telvifen.graphics.image.pixels;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

public class ImageBuffer {

    BufferedImage image;

    /**
     * Pixel data backing the image.
     */
    int[] pixels;

    /** Width (copied from source image) */
    int width;

    /** Height (copied from source image) */
    int height;

    boolean alphaEnabled = true;

    public ImageBuffer(BufferedImage image) {
        // Passing false means alphaEnabled ends false here despite the field's default of true.
        this(image, false);
    }

    public ImageBuffer(BufferedImage image, boolean alphaIsMask) {

        this.image = image;
        this.pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        this.width = image.getWidth();
        this.height = image.getHeight();
        this.alphaEnabled = alphaIsMask;
    }

    public void release() {
        image = null;
        pixels = null;
    }
}
