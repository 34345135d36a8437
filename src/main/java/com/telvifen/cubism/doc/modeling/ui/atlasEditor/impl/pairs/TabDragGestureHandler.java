package com.telvifen.cubism.doc.modeling.ui.atlasEditor.impl.pairs;

import java.awt.Point;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.InvalidDnDOperationException;
import java.util.Optional;

/**
 * Starts a tab drag when AWT recognises a drag gesture on a DraggableTabPane. The pane must have
 * more than one tab, and the press must be over an enabled tab. The tab's index is stored in
 * draggedIndex, and the glass pane is set up before the AWT drag begins, with the tab pane itself
 * as the transferred data.
 */
class TabDragGestureHandler implements DragGestureListener {
    @Override
    public void dragGestureRecognized(DragGestureEvent e) {
        Optional.ofNullable(e.getComponent())
                .filter(DraggableTabPane.class::isInstance).map(DraggableTabPane.class::cast)
                .filter(tabPane -> tabPane.getTabCount() > 1) // if there only was one tab...
                .ifPresent(tabPane -> {
                    Point tabPaneDragPoint = e.getDragOrigin();
                    tabPane.draggedIndex = tabPane.indexAtLocation(tabPaneDragPoint.x, tabPaneDragPoint.y);
                    
                    if ((tabPane.draggedIndex >= 0) && tabPane.isEnabledAt(tabPane.draggedIndex)) {
                        tabPane.startDrag(tabPaneDragPoint);
                        
                        try {
                            e.startDrag(DragSource.DefaultMoveDrop, new TabTransferable(tabPane), new TabDragSourceHandler());
                        } catch (InvalidDnDOperationException exc) {
                            // A drag that AWT refuses is only printed.
                            exc.printStackTrace();
                        }
                    }
                });
    }
}
