package com.telvifen.cubism.view.context;

import com.telvifen.cubism.doc.model.CModel;

/**
 * A view that shows a model instance (the modeling view and the form animation view).
 */
public interface ModelViewContext {
    /** The model instance the view shows. */
    CModel getModel();
}
