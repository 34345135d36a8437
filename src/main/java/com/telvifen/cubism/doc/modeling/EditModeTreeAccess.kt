/*
 * Makes an edit mode an inspector tree node whose children are its linked undo manager and its
 * selector, in that order, added through addAllNotNull.
 */
package com.telvifen.cubism.doc.modeling

import com.telvifen.inspector.inspectorTree.ListTreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.type.CArrayList

class EditModeTreeAccess(private val mode: CModelingEditMode_Base, s: String) : ListTreeAccess(mode, s) {

    override fun getChildren(selector: TreeSelector): List<Any> {
        val list = CArrayList<Any>()
        list.addAllNotNull(mode.linkedUndoManager, mode.selector)
        return list
    }

}
