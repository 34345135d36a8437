package com.telvifen.cubism.view.context

import com.telvifen.doc.selection.ISelection
import com.telvifen.doc.selection.ISelector

/** Sets the object under the cursor ([ISelector.hoveringObject]), in the setter form the menus call. */
fun ISelector.setHoveringObject(selection: ISelection?) {
    // Null means nothing is under the cursor.
    hoveringObject = selection
}
