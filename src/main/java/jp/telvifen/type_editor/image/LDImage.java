package jp.telvifen.type_editor.image;

import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Image held by the legacy editor types; a BufferedImage with a registry of the live instances
 * for [dumpState].
 */
public class LDImage {

    /**
     * Weak keys let an image that nothing else references drop out, so this registry never keeps
     * images alive. It is synchronized so constructors on several threads can register.
     */
    private static final Map<LDImage, Boolean> liveImages = Collections.synchronizedMap(new WeakHashMap<>());

    private BufferedImage bufferedImage;

    public LDImage(BufferedImage bufferedImage) {
        this.bufferedImage = bufferedImage;
        liveImages.put(this, Boolean.TRUE);
    }

    public BufferedImage getBufferedImage() {
        return bufferedImage;
    }

    public void setBufferedImage(BufferedImage bufferedImage) {
        this.bufferedImage = bufferedImage;
    }

    public int getWidth() {
        return bufferedImage.getWidth();
    }

    public int getHeight() {
        return bufferedImage.getHeight();
    }

    /**
     * Prints how many images are alive and the memory their pixels take.
     */
    public static void dumpState() {
        long pixels = 0;
        int count;
        // Iterating the key set of a synchronized map needs the map's own lock. The count and the
        // sum are read together under it.
        synchronized (liveImages) {
            count = liveImages.size();
            for (LDImage image : liveImages.keySet()) {
                if (image != null && image.bufferedImage != null) {
                    // The product is taken as a long so large images do not overflow int.
                    pixels += (long) image.bufferedImage.getWidth() * image.bufferedImage.getHeight();
                }
            }
        }
        // The KB figure counts 4 bytes per pixel: 1000 x 1000 pixels give 3906 KB.
        System.out.printf("LDImage : %d images alive, %d pixels (%d KB)\t\t\t\t\t@LDImage\n", count, pixels, pixels * 4 / 1024);
    }
}
