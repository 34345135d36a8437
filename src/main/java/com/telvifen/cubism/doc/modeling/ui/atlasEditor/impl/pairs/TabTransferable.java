package com.telvifen.cubism.doc.modeling.ui.atlasEditor.impl.pairs;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

/**
 * Carries the dragged tab pane itself through AWT drag and drop, as an object local to the same
 * JVM.
 */
class TabTransferable implements Transferable {
    /**
     * Recognised by its presentable name "test"; isDataFlavorSupported compares only that name.
     */
    private static final DataFlavor tabFlavor = new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType, "test");

    private final Component component;

    protected TabTransferable(Component component) {
        this.component = component;
    }

    @Override
    public Object getTransferData(DataFlavor flavor) {
        // Returns the component whatever flavor is asked for.
        return component;
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[]{tabFlavor};
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return flavor.getHumanPresentableName().equals("test");
    }
}
