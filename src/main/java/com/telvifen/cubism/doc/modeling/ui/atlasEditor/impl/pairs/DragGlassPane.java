/*
 * Draws the drag feedback for a DraggableTabPane on a transparent overlay while a tab is dragged.
 * It paints red scroll zones, a copy of the dragged tab that follows the pointer, and a blue bar
 * at the drop gap. The tab pane and the drop handler pass in the bounds, image and location
 * through the setters and then call repaint. Every coordinate they pass is already in this pane's
 * space. Hiding the pane clears the image and the bar, so the next drag starts blank.
 */
package com.telvifen.cubism.doc.modeling.ui.atlasEditor.impl.pairs;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Optional;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;

/**
 * The clever trick here is to use a glass pane instead of the tab itself to paint the drag image, so the original tab stays in place.
 */
class DragGlassPane extends JComponent {
    /**
     * Half alpha on everything painted, so the tabs underneath stay visible through the feedback.
     */
    private static final AlphaComposite translucentComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f);
    
    public final DraggableTabPane tabPane;
    private final Rectangle dropIndicatorBounds = new Rectangle();
    private final Color indicatorColor = new Color(0, 100, 255);
    private final Point dragLocation = new Point();
    /**
     * Empty when there is no image to draw; setDragImage(null) and setVisible(false) both make it
     * empty.
     */
    private transient Optional<BufferedImage> dragImage;

    protected DragGlassPane(DraggableTabPane tabPane) {
        this.tabPane = tabPane;
        // Not opaque, so Swing still paints the components beneath the overlay.
        setOpaque(false);
    }

    public void setIndicatorBounds(int x, int y, int w, int h) {
        dropIndicatorBounds.setBounds(x, y, w, h);
    }

    public void setDragImage(BufferedImage image) {
        dragImage = Optional.ofNullable(image);
    }

    public void setDragLocation(Point dragLocation) {
        this.dragLocation.setLocation(dragLocation);
    }

    @Override
    public void setVisible(boolean isVisible) {
        super.setVisible(isVisible);
        
        if (!isVisible) {
            setIndicatorBounds(0, 0, 0, 0);
            setDragImage(null);
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Works on a copy, so the composite and paint set here do not carry over into the caller's
        // Graphics.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setComposite(translucentComposite);
        
        if (tabPane.scrollEnabled) {
            if (tabPane.getTabLayoutPolicy() == JTabbedPane.SCROLL_TAB_LAYOUT) {
                g2.setPaint(Color.RED);
                g2.fill(tabPane.backwardScrollZone);
                g2.fill(tabPane.forwardScrollZone);
            }
        }
        
        dragImage.ifPresent(image -> {
            // Centres the image on the pointer: an 80x20 image at location (100, 50) is drawn from
            // (60, 40).
            int x = (int)(dragLocation.getX() - image.getWidth(this) / 2.0);
            int y = (int)(dragLocation.getY() - image.getHeight(this) / 2.0);
            g2.drawImage(image, x, y, null);
        });
        
        // The bar is painted last, so it lies over the drag image.
        g2.setPaint(indicatorColor);
        g2.fill(dropIndicatorBounds);
        g2.dispose();
    }
}
