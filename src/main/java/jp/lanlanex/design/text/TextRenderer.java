/*
 * Defines a small text drawing interface and one implementation that turns drawn strings into
 * outline shapes instead of pixels. Callers set a font and a transform, measure strings and call
 * drawString. GraphicsTextRenderer backs these calls with the Graphics2D of a 1x1 image, which it
 * uses only for font metrics and for the current transform. It accumulates each string's
 * transformed glyph outline until toShapeArray returns them in drawing order.
 */
package jp.lanlanex.design.text;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import jp.lanlanex.graphics.GraphicsHelper;
import jp.lanlanex.util.DebugFlags;

public abstract class TextRenderer {
    private static boolean debug = false;
    static {
        if (debug && DebugFlags.isEnabled()) {
            System.out.println(" < DEBUG : jp.lanlanex.sample.text.vertical.IStringRender > ");
        }
    }

    public abstract Rectangle2D.Double measure(String s);
    public abstract void setFont(Font font);
    public abstract void drawString(String s, double x, double y);
    public abstract void setTransform(AffineTransform t);
    public abstract AffineTransform getTransform();
    /**
     * Returns the same object when it is already a Rectangle2D.Double, otherwise a copy with the
     * same position and size.
     */
    static Rectangle2D.Double toDoubleRect(Rectangle2D r2) {
        if (r2 instanceof Rectangle2D.Double) {
            return (Rectangle2D.Double) r2;
        }
        return new Rectangle2D.Double(r2.getX(), r2.getY(), r2.getWidth(), r2.getHeight());
    }

    
    /** Text の縦drawing実装用クラス */
    static class GraphicsTextRenderer extends TextRenderer {
        Graphics2D graphics;
        FontMetrics metrics;
        /**
         * Outlines collected by drawString, each already placed by the transform that was current
         * when it was drawn.
         */
        ArrayList<Shape> shapes = new ArrayList<>();

        //-------------------------------------------------------
        // Constructor
        //-------------------------------------------------------
        public GraphicsTextRenderer() {
            BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
            this.graphics = image.createGraphics();
            GraphicsHelper.prepare(this.graphics);
        }

        //-------------------------------------------------------
        // Override Methods
        //-------------------------------------------------------
        @Override
        public void drawString(String s, double x, double y) {
            // The x and y arguments are not used; placement comes entirely from the graphics
            // transform set beforehand.
            Shape shape = createTextShape2(graphics.getFont(), s);
            shapes.add(shape);
        }
        public Shape createTextShape2(Font font, String text) {
            // Ten attempts swallow exceptions and log a line each; the eleventh call lets any
            // exception reach the caller.
            for (int i = 0; i < 10; i++) {
                try {
                    return createGlyphShape(font, text);
                } catch (Exception e) {
                    System.err.println("error at UtFont#createTextShape()");
                }
            }
            
            return createGlyphShape(font, text);
        }
        public Shape createGlyphShape(Font font, String text) {
            GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
            FontRenderContext frc = this.graphics.getFontRenderContext();
            // Glyphs are laid out left to right with the graphics' FontRenderContext. The outline
            // is then mapped through the current transform, so the returned shape is in the
            // caller's coordinate space.
            GlyphVector glyphVector = font.layoutGlyphVector(frc, text.toCharArray(), 0, text.length(), Font.LAYOUT_LEFT_TO_RIGHT);
            Shape shape = glyphVector.getOutline();
            AffineTransform t = this.graphics.getTransform();
            shape = t.createTransformedShape(shape);
            
            return shape;
        }
        @Override
        public Rectangle2D.Double measure(String s) {
            // Metrics are cached per font; setFont clears the cache so the next measure picks up
            // the new font.
            if (metrics == null) {
                metrics = this.graphics.getFontMetrics();
            }
            return toDoubleRect(this.metrics.getStringBounds(s, this.graphics));
        }
        @Override
        public AffineTransform getTransform() {
            return this.graphics.getTransform();
        }
        @Override
        public void setFont(Font font) {
            this.graphics.setFont(font);
            this.metrics = null;
        }
        @Override
        public void setTransform(AffineTransform t) {
            this.graphics.setTransform(t);
        }
        
        //-------------------------------------------------------
        // Public Methods
        //-------------------------------------------------------
        public Shape[] toShapeArray() {
            return shapes.toArray(new Shape[0]);
        }
    }
}
