package com.telvifen.cubism.doc.modeling.ui.atlasEditor.impl.pairs;

import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.util.Optional;

/**
 * Listens for drops on the DragGlassPane of a DraggableTabPane and ignores events whose target is
 * any other component. While the pointer moves, it updates the drop bar, the scroll zones and the
 * image position from the event location, which is in glass-pane coordinates. On drop it compares
 * the dragged index with the gap under the pointer, notifies the tab pane of a move and hides the
 * glass pane, clearing image and bar.
 */
class TabDropHandler implements DropTargetListener {
    // Note that this isn't necessarily a location within the glass pane.
    private static final Point offscreenPoint = new Point(0, -1000);

    private static Optional<DragGlassPane> glassPaneOf(Component c) {
        return Optional.ofNullable(c).filter(DragGlassPane.class::isInstance).map(DragGlassPane.class::cast);
    }

    @Override
    public void dragEnter(DropTargetDragEvent e) {
        glassPaneOf(e.getDropTargetContext().getComponent())
            .ifPresent(glassPane -> {
                // Accepts only when the data supports the first offered flavor; for
                // TabTransferable that check compares presentable names.
                if (e.getTransferable().isDataFlavorSupported(e.getCurrentDataFlavors()[0])) {
                    e.acceptDrag(e.getDropAction());
                } else {
                    e.rejectDrag();
                }
            });
    }
    
    @Override
    public void dragExit(DropTargetEvent e) {
        glassPaneOf(e.getDropTargetContext().getComponent())
            .ifPresent(glassPane -> {
                // The pane stays visible on exit; the next dragOver after re-entry brings the
                // image back.
                glassPane.setDragLocation(offscreenPoint); // moves image offscreen
                glassPane.setIndicatorBounds(0, 0, 0, 0); // removes drop indicator
                glassPane.repaint();
            });
    }
    
    
    @Override
    public void dropActionChanged(DropTargetDragEvent dtde) {
    }
    
    @Override
    public void dragOver(DropTargetDragEvent e) {
        glassPaneOf(e.getDropTargetContext().getComponent())
            .ifPresent(glassPane -> {
                Point location = e.getLocation();
                DraggableTabPane tabPane = glassPane.tabPane;
                // The bar is computed before any scroll this event causes, so a scroll is
                // reflected on the next dragOver.
                tabPane.updateDropIndicator(tabPane.dropIndexAt(location));
                tabPane.updateScrollZones(location);
                
                glassPane.setDragLocation(location);
                glassPane.repaint();
            });
    }
    
    @Override
    public void drop(DropTargetDropEvent e) {
        glassPaneOf(e.getDropTargetContext().getComponent())
            .ifPresent(glassPane -> {
                DraggableTabPane tabPane = glassPane.tabPane;
                Transferable transferable = e.getTransferable();
                DataFlavor[] flavors = transferable.getTransferDataFlavors();
                int src = tabPane.draggedIndex;
                int dst = tabPane.dropIndexAt(e.getLocation());
                
                // Same index counts as not dropped; a dst of -1 passes this test but
                // notifyTabMoved ignores it.
                boolean isDroped = transferable.isDataFlavorSupported(flavors[0]) && (src != dst);
                
                if (isDroped) {
                    tabPane.notifyTabMoved(src, dst);
                    
                    e.dropComplete(true);
                } else {
                    e.dropComplete(false);
                }
                
                // Hidden after every drop, successful or not.
                glassPane.setVisible(false);
            });
    }
}
