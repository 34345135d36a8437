package jp.lanlanex.graphics;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

/**
 * Sets rendering hints on a Graphics for the common drawing purposes.
 */
public class GraphicsHelper {

    /**
     * Not instantiable. Every method casts to Graphics2D and throws ClassCastException for any
     * other Graphics. Hints stay set on the Graphics for all later drawing with it.
     */
    private GraphicsHelper() {
    }

    public static void enableAntialias(Graphics g) {
        setAntialias(g, true);
    }

    public static void disableAntialias(Graphics g) {
        setAntialias(g, false);
    }

    /** Same as [enableAntialias]. */
    public static void enableAntialiasing(Graphics g) {
        setAntialias(g, true);
    }

    /** Shape antialiasing on or off. */
    public static void setAntialias(Graphics g, boolean enable) {
        ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                enable ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
    }

    /** Text antialiasing on or off. */
    public static void setTextAntialias(Graphics g, boolean enable) {
        ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                enable ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
    }

    /** Quality drawing of shapes, text and scaled images. */
    public static void applyRenderingHints(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        setAntialias(g2, true);
        setTextAntialias(g2, true);
        g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        // Pure stroke control turns off the adjustment of lines to pixel positions, so antialiased
        // shapes keep their computed geometry.
        g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
    }

    /** Same as [applyRenderingHints]; prepares a Graphics for drawing text and shapes. */
    public static void prepare(Graphics g) {
        applyRenderingHints(g);
    }

    /** Smooth drawing of transformed colour images. */
    public static void applyImageHints(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g2.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    }

    /** Drawing of alpha masks: smooth edges, exact alpha values. */
    public static void applyMaskHints(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
        // Dithering off, so mask alpha values are not varied from pixel to pixel.
        g2.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_DISABLE);
    }

    /** Pixel-exact copies: no interpolation, no antialiasing. */
    public static void applyCopyHints(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        // Nearest neighbour copies each source pixel as it is, even when scaling, so no new colour
        // or alpha values appear.
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
        g2.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_DISABLE);
    }

    /** Drawing into a cache image: fast, without antialiasing. */
    public static void setupForCache(Graphics g) {
        // Same hints as applyCopyHints. Text antialiasing is left as it was.
        applyCopyHints(g);
    }

    /** The default hints of the platform. */
    public static void setupDefault(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_DEFAULT);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT);
        // The interpolation key has no default value, so nearest neighbour is set.
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        // Stroke control, colour rendering, dithering and alpha interpolation keep whatever an
        // earlier call set.
        g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_DEFAULT);
    }
}
