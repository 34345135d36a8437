/*
 * Inspector tree node for a CWritableImage labelled "Writable Image"; its context menu gets an
 * extra item whose action is an ImageRepaintListener over the same image.
 */
package com.telvifen.graphics

import app.text.Messages
import com.telvifen.inspector.inspectorTree.TreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.ui.menu.CMenuItem
import com.telvifen.ui.menu.ContextMenu

class WritableImageTreeAccess(private val cWritableImage: CWritableImage) : TreeAccess(cWritableImage, "Writable Image") {

    override fun canShowMenu(ml: ContextMenu, selector: TreeSelector): Boolean {
        val couldShow = super.canShowMenu(ml, selector)
        // Always adds the image's own menu item after the inherited ones
        ml.addMenuItem( CMenuItem(Messages.tr("CUBI-1073")).apply {
            addOnAction( ImageRepaintListener( cWritableImage ))
        })
        // Only the inherited check decides whether the menu shows; the added item does not change
        // it.
        return couldShow
    }
}
