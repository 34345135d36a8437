package com.telvifen.cubism.doc.modeling.ui.atlasEditor.impl.pairs;

import java.awt.Component;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;

/**
 * Follows a tab drag from the source side: shows whether the tab can be dropped where the cursor
 * is, and when the drag ends (dropped or not) hides the drag image and forgets the dragged tab.
 */
class TabDragSourceHandler extends DragSourceAdapter {
    @Override
    public void dragEnter(DragSourceDragEvent e) {
        // Move cursor while the drag is over a drop target.
        e.getDragSourceContext().setCursor(DragSource.DefaultMoveDrop);
    }

    @Override
    public void dragExit(DragSourceEvent e) {
        // No-drop cursor once the drag leaves a target.
        e.getDragSourceContext().setCursor(DragSource.DefaultMoveNoDrop);
    }

    @Override
    public void dragDropEnd(DragSourceDropEvent e) {
        Component c = e.getDragSourceContext().getComponent();
        if (c instanceof DraggableTabPane) {
            DraggableTabPane tabPane = (DraggableTabPane) c;
            // The root pane is null if the tab pane was taken out of its window during the drag.
            if (tabPane.getRootPane() != null) {
                tabPane.getRootPane().getGlassPane().setVisible(false);
            }
            // -1 means no tab is being dragged.
            tabPane.draggedIndex = -1;
        }
    }
}
