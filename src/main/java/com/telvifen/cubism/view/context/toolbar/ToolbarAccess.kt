package com.telvifen.cubism.view.context.toolbar

import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.doc.modeling.CModelingSelector_Main
import com.telvifen.doc.selection.ISelector

/** The main edit mode's selector, in the getter form the toolbar calls. */
fun CModelingEditMode_Main.getSelector(): CModelingSelector_Main = selector

/** The selection's bounding box, in the getter form the toolbar calls. */
fun ISelector.getBoundingBox() = boundingBox
