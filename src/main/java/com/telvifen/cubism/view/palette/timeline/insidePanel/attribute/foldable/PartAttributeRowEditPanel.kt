package com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.foldable

import com.telvifen.cubism.doc.animation.movie.effect.attr.ICMvAttr
import com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.AAttributeRowEditPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.AAttributeRowPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.AttributeRowEditPanel
import com.telvifen.ui.control.CCustomPaintComponent

/**
 * Edit row of a part visibility attribute that folds: its keys over the edit rows of the
 * visibility attributes of its child parts (made here for the rows its row made).
 */
class PartAttributeRowEditPanel(
    attr: ICMvAttr,
    rowPanel: PartAttributeRowPanel,
    @get:JvmName("attrListValue") val attrList: Array<ICMvAttr>,
) : AAttributeRowEditPanel() {

    override val paintComp = CCustomPaintComponent()

    init {
        this.attr = attr
        attributeRowPanel = rowPanel
        draggingHandler.bindAttr(attr)
        initFoldingRow(paintComp)
        // Child rows sit one level down, inside the containers of the child box; a child that is
        // not a container adds nothing.
        for (child in rowPanel.childVbox.children.flatMap { box -> (box as? com.telvifen.ui.container.CContainer)?.children ?: emptyList() }) {
            val childRow = child as? AAttributeRowPanel ?: continue
            // A nested part row gets a folding edit row of its own, so the whole tree is mirrored;
            // every level shares the same attribute list.
            val editRow = if (childRow is PartAttributeRowPanel) PartAttributeRowEditPanel(childRow.attr, childRow, attrList)
            else AttributeRowEditPanel(childRow.attr, childRow)
            childRow.editRow = editRow
            childVBox!!.add(editRow)
        }
        // The edit row starts folded or open as its row is.
        foldingPane.isExpand = rowPanel.isExpand()
    }
}
