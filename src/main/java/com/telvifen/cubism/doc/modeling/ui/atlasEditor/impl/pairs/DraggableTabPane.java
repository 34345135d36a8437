/*
 * Provides a JTabbedPane whose tabs can be dragged to a new position, reporting each accepted move
 * to listeners as an index pair. A drag gesture on the pane, handled by TabDragGestureHandler,
 * records draggedIndex and calls startDrag, which installs the shared glass pane and its drag
 * image. Drop events then arrive on the glass pane. There, TabDropHandler calls dropIndexAt,
 * updateDropIndicator and updateScrollZones while the pointer moves, and notifyTabMoved on drop.
 * Drop positions are gap indexes from 0 to getTabCount(), not tab indexes.
 */
package com.telvifen.cubism.doc.modeling.ui.atlasEditor.impl.pairs;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Optional;
import java.util.stream.IntStream;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * Swing tab with drag-and-drop support.
 *
 * Scroll arrows for off-screen tabs are supported
 * on tab layouts set to SCROLL_TAB_LAYOUT.
 */
public class DraggableTabPane extends JTabbedPane {
    /**
     * One overlay per tab pane; it owns the DropTarget, so drop locations arrive in glass-pane
     * coordinates.
     */
    private final DragGlassPane glassPane = new DragGlassPane(this);

    /**
     * Set by TabDragGestureHandler when a drag starts and read by the indicator and drop code; -1
     * means no tab.
     */
    protected int draggedIndex = -1; /* dragging tab index */
    protected boolean showDragImage = true;
    /**
     * Also gates the red painting of the zones in DragGlassPane.
     */
    protected boolean scrollEnabled = true;
    /**
     * Converted to glass-pane coordinates by updateScrollZones; DragGlassPane reads these fields
     * directly when painting.
     */
    protected Rectangle backwardScrollZone = new Rectangle();
    protected Rectangle forwardScrollZone = new Rectangle();

    private void scrollTabs(String actionCommand) {
        JButton backward = null;
        JButton forward = null;
        
        // Takes the first two JButton children of the pane as the backward and forward scroll
        // buttons.
        for (Component c : this.getComponents()) {
            if (c instanceof JButton) {
                if ((backward == null) && (forward == null)) {
                    backward = (JButton) c;
                } else if (forward == null) {
                    forward = (JButton) c;
                }
            }
        }
        
        // A button is clicked only while it is enabled, so nothing happens once the strip cannot
        // scroll further that way.
        Optional.ofNullable("scrollTabsForwardAction".equals(actionCommand) ? backward : forward)
                .filter(JButton::isEnabled)
                .ifPresent(AbstractButton::doClick);
    }

    public void updateScrollZones(Point location) {
        Rectangle componentBounds = getTabStripBounds();
        if (isHorizontalTabPlacement(getTabPlacement())) {
            // The backward zone covers the first 20 pixels of the strip. The forward zone covers
            // the last 50, starting 20 + 30 before the end, and both span the strip's full
            // thickness. The strip bounds are in parent coordinates, hence the conversion from
            // getParent().
            backwardScrollZone.setBounds(componentBounds.x, componentBounds.y, 20, componentBounds.height);
            forwardScrollZone.setBounds(componentBounds.x + componentBounds.width - 20 - 30, componentBounds.y, 50, componentBounds.height);
        } else {
            backwardScrollZone.setBounds(componentBounds.x, componentBounds.y, componentBounds.width, 20);
            forwardScrollZone.setBounds(componentBounds.x, componentBounds.y + componentBounds.height - 20 - 30, componentBounds.width, 50);
        }
        
        // Replaces the field objects with converted copies; the glass pane picks up the new
        // objects through the fields.
        backwardScrollZone = SwingUtilities.convertRectangle(this.getParent(), backwardScrollZone, glassPane);
        forwardScrollZone = SwingUtilities.convertRectangle(this.getParent(), forwardScrollZone, glassPane);
        
        // Each dragOver event inside a zone scrolls once, so holding the pointer there keeps
        // scrolling.
        if (backwardScrollZone.contains(location)) {
            scrollTabs("scrollTabsBackwardAction");
        } else if (forwardScrollZone.contains(location)) {
            scrollTabs("scrollTabsForwardAction");
        }
    }

    public DraggableTabPane() {
        super();
        glassPane.setName("GlassPane");
        // The drop target is the glass pane, not this pane, because the overlay covers the tabs
        // during a drag and receives the events.
        new DropTarget(glassPane, DnDConstants.ACTION_COPY_OR_MOVE, new TabDropHandler(), true);
        DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_COPY_OR_MOVE, new TabDragGestureHandler());
    }


    protected int dropIndexAt(Point location) {
        Point glassPanePoint = SwingUtilities.convertPoint(glassPane, location, this);
        
        // Math trick to avoid having to check whether the tab order changed (from left to right or vice versa) depending on the tab placement.
        Point leftRight = isHorizontalTabPlacement(getTabPlacement()) ? new Point(1, 0) : new Point(0, 1);
        
        // Each tab's box is shifted back by half its size, so a hit on box i means "drop before
        // tab i". Example: three 100-wide tabs at x 0, 100, 200; x 150 misses tab 1's [50,150) and
        // hits tab 2's [150,250), giving 2.
        return IntStream.range(0, getTabCount())
                .filter(i -> {
                    Rectangle bounds = getBoundsAt(i);
                    bounds.translate(-bounds.width * (leftRight.x) / 2, -bounds.height * (leftRight.y) / 2);
                    return bounds.contains(glassPanePoint);
                })
                .findFirst()
                .orElseGet(() -> {
                    // With no box hit, the last tab shifted forward by half covers the gap after
                    // it. That gives getTabCount(), so x 260 gives 3 in the example; any other
                    // point gives -1.
                    int lastIndex = getTabCount();
                    Rectangle lastTab = getBoundsAt(lastIndex - 1);
                    lastTab.translate(lastTab.width * (leftRight.x) / 2, lastTab.height * (leftRight.y) / 2);
                    return lastTab.contains(glassPanePoint) ? lastIndex : -1;
                });
    }

    /**
     * Called by notifyTabMoved in the order they were added.
     */
    ArrayList<IndexPairListener> reorderListeners = new ArrayList<>();
    
    public void addReorderListener(IndexPairListener l) {
        reorderListeners.add(l);
    }
    
    protected void notifyTabMoved(int src, int dst)
    {
        // Sends nothing for -1 or for a drop onto the tab's own position. Nothing here moves tabs:
        // listeners receive the pair and act on it.
        if(dst<0 || src == dst) return;
        
        System.out.println(src+" > "+dst);
        IndexPair pair = new IndexPair(src, dst);
        for(IndexPairListener l: reorderListeners)
        {
            l.onChange(pair);
        }
    }

    protected void updateDropIndicator(int dropIndex) {
        // No bar outside a gap, or at the gaps directly before and after the dragged tab, since
        // both keep the order; when dragging tab 2, gaps 2 and 3 show nothing.
        boolean scrollZone = dropIndex < 0 || draggedIndex == dropIndex || (dropIndex - draggedIndex) == 1;
        
        if (scrollZone) {
            glassPane.setIndicatorBounds(0, 0, 0, 0);
        } else {
            // The bar sits at the far edge of the tab before the gap. For gap 0, right is 0, so
            // the bar sits at the near edge of tab 0 instead. It is 3 pixels thick and starts one
            // pixel before the edge, so it straddles it.
            Optional.ofNullable(getBoundsAt(Math.max(0, dropIndex - 1))).ifPresent(r -> {
                r = SwingUtilities.convertRectangle(this, r, glassPane);
                int right = Math.min(dropIndex, 1);
                
                if (isHorizontalTabPlacement(getTabPlacement())) {
                    glassPane.setIndicatorBounds(r.x + r.width * right - 1, r.y, 3, r.height);
                } else {
                    glassPane.setIndicatorBounds(r.x, r.y + r.height * right - 1, r.width, 3);
                }
            });
        }
    }

    protected void startDrag(Point location) {
        // The glass pane must be on the root pane before it is shown and before drop events can
        // reach it.
        getRootPane().setGlassPane(glassPane);
        
        if (showDragImage) {
            Component customComponent = getTabComponentAt(draggedIndex);
            // A tab without a custom component is drawn as a JLabel holding its title.
            Component tabComponent = Optional.ofNullable(customComponent).orElseGet(() -> new JLabel(getTitleAt(draggedIndex)));
            Dimension size = tabComponent.getPreferredSize();
            
            // Sized to the component's preferred size; ARGB keeps the background around the tab
            // transparent.
            BufferedImage image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2 = image.createGraphics();
            SwingUtilities.paintComponent(g2, tabComponent, glassPane, 0, 0, size.width, size.height);
            g2.dispose();
            
            // Painting moved the component into the renderer, which took it off the tab; give it back.
            if (customComponent != null) {
                setTabComponentAt(draggedIndex, customComponent);
            }
            
            glassPane.setDragImage(image);
        }
        
        // The drag origin is in tab-pane coordinates and the overlay needs its own.
        Point glassPanePoint = SwingUtilities.convertPoint(this, location, glassPane);
        glassPane.setDragLocation(glassPanePoint);
        glassPane.setVisible(true);
    }

   /**
    * Returns the bounds of the area the tabs are rendered.
    */
    protected Rectangle getTabStripBounds() {
        // getBounds is relative to the parent, so the result is in parent coordinates. Subtracting
        // the selected component's size along the placement axis leaves the strip, and BOTTOM or
        // RIGHT moves the start past the component. Example: a 400x300 pane at (0,0), TOP, with a
        // 250-high component gives (-2,-2,404,54) after growing.
        Rectangle rect = getBounds();
        Rectangle comp = Optional.ofNullable(getSelectedComponent()).map(Component::getBounds).orElseGet(Rectangle::new);
        int tabPlacement = getTabPlacement();
        
        if (isHorizontalTabPlacement(tabPlacement)) {
            rect.height -= comp.height;
            
            if (tabPlacement == BOTTOM) {
                rect.y += comp.y + comp.height;
            }
        } else {
            rect.width -= comp.width;
            
            if (tabPlacement == RIGHT) {
                rect.x += comp.x + comp.width;
            }
        }
        
        rect.grow(2, 2);
        return rect;
    }

    /**
     * TOP and BOTTOM lay tabs out along x; every other placement counts as vertical.
     */
    public static boolean isHorizontalTabPlacement(int tabPlacement) {
        return (tabPlacement == TOP) || (tabPlacement == BOTTOM);
    }
}
