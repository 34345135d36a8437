/*
 * Tree entry for a part selection. It shows the part icon and the selection's text followed by
 * "(Part Selection)".
 */
package com.telvifen.cubism.doc.model.parts

import com.telvifen.inspector.inspectorTree.TreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.type.CIcon

class PartSelectionTree(
    private val selection: PartSelection
) : TreeAccess(selection) {

    override fun getIcon(selector: TreeSelector): CIcon {
        return CIcon.partIcon()
    }

    override fun getText(selector: TreeSelector): String {
        return "$selection (Part Selection)"
    }

}
