package com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.foldable

import com.telvifen.cubism.doc.animation.movie.effect.attr.CMvAttrF
import com.telvifen.cubism.doc.animation.movie.effect.attr.ICMvAttr
import com.telvifen.cubism.view.palette.parameter.ui.ParameterDividerHost
import com.telvifen.cubism.view.palette.parameter.ui.ParameterSelectionListener
import com.telvifen.cubism.view.palette.timeline.insidePanel.AParentRowEditPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.ExpandableRowPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.AttributeRowPanel
import com.telvifen.type.CColor
import com.telvifen.ui.container.CFoldingPane

/**
 * Row of one parameter of a model track: its value field runs over the range of the parameter
 * (without bounds for a repeating one) and its colour is that of its parameter group.
 *
 * @param attrList the attributes of the effect (the neighbours of a combined pair)
 * @param foldingPane the folder the row is in
 */
class ParamAttributeRowPanel(
    attr: CMvAttrF,
    val attrList: Array<ICMvAttr>,
    val foldingPane: CFoldingPane,
    parentRowEditPanel: AParentRowEditPanel,
    parentRowPanel: ExpandableRowPanel? = null,
    selectionListener: ParameterSelectionListener? = null,
) : AttributeRowPanel(attr, parentRowEditPanel), ParameterDividerHost {

    override val visibilityColorForUI: CColor
        get() = (parentRowPanel as? ParameterFolderRowPanel)?.hbox?.backgroundColor ?: super.visibilityColorForUI

    init {
        this.parentRowPanel = parentRowPanel
        // These bounds replace those set from rangeMin and rangeMax with the parameter's own
        // range.
        slidableFloat.min = if (attr.isRepeat) -Float.MAX_VALUE else attr.paramRangeMin.toFloat()
        slidableFloat.max = if (attr.isRepeat) Float.MAX_VALUE else attr.paramRangeMax.toFloat()
        // A drag step is a thousandth of the range: a range of 0 to 2000 gives 2 per step.
        slidableFloat.mouseDragScale = ((attr.paramRangeMax - attr.paramRangeMin) / 1000).toFloat()
        // The divider goes right after the name label.
        hbox.add(ParameterDividerHost.DividerFactory.createDivider(hbox, selectionListener), hbox.getIndexOf(attrNameLabel) + 1)
    }
}
