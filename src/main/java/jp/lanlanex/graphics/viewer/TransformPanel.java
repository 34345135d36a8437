package jp.lanlanex.graphics.viewer;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JViewport;

import jp.telvifen.type_editor.ViewTransform;

/**
 * A panel showing a model (image) of imageWidth x imageHeight scaled by baseScale * zoom, meant to
 * sit in a scroll pane. When the panel is larger than the scaled model, the model is centred.
 * Subclasses paint the model with [getViewTransform].
 */
public class TransformPanel extends JPanel {

    /** Told when the zoom changes. */
    public interface ZoomListener {
        void zoomChanged(TransformPanel panel);
    }

    /**
     * Starts at 1, and setImageSize keeps it at 1 or more, so the divisions in fitToScreen never
     * divide by zero.
     */
    protected int imageWidth = 1;
    protected int imageHeight = 1;

    private double baseScale = 1.0;
    private double zoom = 1.0;

    private final List<ZoomListener> zoomListeners = new ArrayList<>();

    public TransformPanel() {
        // Opaque means Swing paints nothing behind this panel, so painting must fill the whole
        // area, as paintBackground does.
        setOpaque(true);
    }

    /** Sets the model size and lays the panel out for it. */
    public void setImageSize(int width, int height) {
        imageWidth = Math.max(1, width);
        imageHeight = Math.max(1, height);
        updateCanvasSize();
    }

    public double getBaseScale() {
        return baseScale;
    }

    /**
     * The value is not checked, and zoom listeners are not told.
     */
    public void setBaseScale(double baseScale) {
        this.baseScale = baseScale;
        updateCanvasSize();
    }

    public double getZoom() {
        return zoom;
    }

    public void setZoom(double zoom) {
        // Zero, negative, NaN and infinite zooms are ignored silently, and no listener is told.
        if (zoom <= 0 || Double.isNaN(zoom) || Double.isInfinite(zoom)) {
            return;
        }
        // This only stores the zoom and notifies. The preferred size follows only after
        // updateCanvasSize, which zoomAt and fitToScreen call next.
        this.zoom = zoom;
        // Iterates over a copy so a listener may add or remove listeners while being notified.
        for (ZoomListener l : new ArrayList<>(zoomListeners)) {
            l.zoomChanged(this);
        }
    }

    public void addZoomListener(ZoomListener listener) {
        zoomListeners.add(listener);
    }

    public void removeZoomListener(ZoomListener listener) {
        zoomListeners.remove(listener);
    }

    /** Model to view scale */
    public double getScale() {
        return baseScale * zoom;
    }

    /**
     * Sets the preferred size to the scaled model, so an enclosing scroll pane scrolls over it.
     */
    public void updateCanvasSize() {
        // Rounds up so the whole model fits: a width of 101 at scale 0.5 gives 51 pixels, not 50.
        Dimension d = new Dimension(
                (int) Math.ceil(imageWidth * getScale()),
                (int) Math.ceil(imageHeight * getScale()));
        setPreferredSize(d);
        revalidate();
        // Lay out at once so that scrolling right after a zoom uses the new size.
        Container parent = getParent();
        if (parent instanceof JViewport) {
            parent.doLayout();
        } else {
            // Outside a viewport the panel only grows here and never shrinks.
            setSize(Math.max(getWidth(), d.width), Math.max(getHeight(), d.height));
        }
        repaint();
    }

    /** Offset of the model origin in the panel: centred while the panel is larger. */
    private Point2D.Double offset() {
        double s = getScale();
        // A 500-wide panel showing a 200-wide model at scale 2 gets x = 50. When the panel is
        // narrower the offset is 0 and the model starts at the left edge.
        return new Point2D.Double(
                Math.max(0, (getWidth() - imageWidth * s) / 2),
                Math.max(0, (getHeight() - imageHeight * s) / 2));
    }

    /** Maps model coordinates to panel coordinates. */
    public ViewTransform getViewTransform() {
        Point2D.Double o = offset();
        // Translate first, then scale: a model point is scaled and then offset, exactly as toView
        // does.
        AffineTransform t = AffineTransform.getTranslateInstance(o.x, o.y);
        t.scale(getScale(), getScale());
        return new ViewTransform(t);
    }

    /** The model point under the panel point [p]. */
    public Point2D.Double toModel(Point p) {
        Point2D.Double o = offset();
        // The inverse of toView, using the same offset, so toView(toModel(p)) gives p back.
        return new Point2D.Double((p.x - o.x) / getScale(), (p.y - o.y) / getScale());
    }

    /** The panel point showing the model point [m]. */
    public Point2D.Double toView(Point2D m) {
        Point2D.Double o = offset();
        return new Point2D.Double(m.getX() * getScale() + o.x, m.getY() * getScale() + o.y);
    }

    /** The model point at the centre of the visible area. */
    public Point2D.Double getViewCenter() {
        Rectangle vr = getVisibleRect();
        return toModel(new Point(vr.x + vr.width / 2, vr.y + vr.height / 2));
    }

    /** Scrolls so that the model point [center] is at the centre of the visible area. */
    public void setViewCenter(Point2D center) {
        Rectangle vr = getVisibleRect();
        Point2D.Double v = toView(center);
        // Halves in double so odd widths do not shift the centre by a truncated pixel.
        vr.x = (int) Math.round(v.x - vr.width / 2.0);
        vr.y = (int) Math.round(v.y - vr.height / 2.0);
        // Clamping keeps the rectangle inside the panel, so no scroll past an edge is requested.
        scrollRectToVisible(clamp(vr));
    }

    /** Scrolls to the centre of the panel. */
    public void centerCanvas() {
        Rectangle vr = getVisibleRect();
        // When the panel is smaller than the visible area this goes negative, and clamp makes it
        // 0.
        vr.x = (getWidth() - vr.width) / 2;
        vr.y = (getHeight() - vr.height) / 2;
        scrollRectToVisible(clamp(vr));
    }

    /** Zooms so that the whole model fits the visible area (or the viewport) and centres it. */
    public void fitToScreen() {
        // The viewport's extent is the whole visible area, even while the panel is smaller than
        // the viewport.
        Dimension area = getParent() instanceof JViewport
                ? ((JViewport) getParent()).getExtentSize()
                : getVisibleRect().getSize();
        // Before layout the area is empty, so the zoom is left unchanged.
        if (area.width <= 0 || area.height <= 0) {
            return;
        }
        // An 800×600 area and a 400×200 model give min(2, 3) = 2. The zoom becomes 2 / baseScale,
        // so getScale() is 2.
        double fit = Math.min(area.width / (double) imageWidth, area.height / (double) imageHeight);
        setZoom(fit / baseScale);
        // The size must be updated before centring, so that the centre uses the new size.
        updateCanvasSize();
        centerCanvas();
    }

    /**
     * Sets the zoom to [newZoom] keeping the model point under the panel point [p] where it is on
     * screen.
     */
    public void zoomAt(Point p, double newZoom) {
        // The model point is taken before the zoom changes, because both the offset and the scale
        // move.
        Point2D.Double m = toModel(p);
        Rectangle vr = getVisibleRect();
        // Where p sits within the visible area; that screen position is kept.
        int screenX = p.x - vr.x;
        int screenY = p.y - vr.y;
        setZoom(newZoom);
        updateCanvasSize();
        // Relies on updateCanvasSize having laid out, so the offset reflects the new panel size.
        Point2D.Double v = toView(m);
        vr.x = (int) Math.round(v.x - screenX);
        vr.y = (int) Math.round(v.y - screenY);
        // Near an edge the clamp can stop the scroll, and the point then drifts on screen.
        scrollRectToVisible(clamp(vr));
        repaint();
    }

    /** Sets the background of this panel and of the viewport around it. */
    public void setSyncedBackground(Color color) {
        setBackground(color);
        // The viewport is painted too, so the area around a panel smaller than the viewport
        // matches.
        if (getParent() instanceof JViewport) {
            getParent().setBackground(color);
        }
        repaint();
    }

    // The names the legacy viewers (ImagePanel, CubismUpdater) use.

    /** The color of the frame drawn around the model by [paintForeground]. */
    protected Color foregroundColor = Color.DARK_GRAY;

    public void setLogicalSize(int width, int height) {
        setImageSize(width, height);
    }

    /**
     * Sets the zoom, not the scale: getScale() still multiplies it by baseScale.
     */
    public void setScale(double zoom) {
        setZoom(zoom);
    }

    public void updateSize() {
        updateCanvasSize();
    }

    public void updateView() {
        centerCanvas();
    }

    public void fitView() {
        fitToScreen();
    }

    public void refresh() {
        updateCanvasSize();
    }

    /**
     * Fills the whole panel, including the margins around a centred model.
     */
    protected void paintBackground(Graphics g) {
        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());
    }

    protected void setupGraphics(Graphics2D g2) {
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    }

    /** Draws the frame of the model (in the current color) in panel coordinates. */
    protected void paintForeground(Graphics2D g2) {
        Point2D.Double o = offset();
        // One pixel outside the model on every side. drawRect covers x to x + w, so o - 1 up to o
        // + width.
        g2.drawRect((int) Math.round(o.x) - 1, (int) Math.round(o.y) - 1,
                (int) Math.round(imageWidth * getScale()) + 1, (int) Math.round(imageHeight * getScale()) + 1);
    }

    private Rectangle clamp(Rectangle r) {
        // min is applied before max, so a rectangle wider than the panel ends at 0.
        r.x = Math.max(0, Math.min(r.x, getWidth() - r.width));
        r.y = Math.max(0, Math.min(r.y, getHeight() - r.height));
        return r;
    }
}
