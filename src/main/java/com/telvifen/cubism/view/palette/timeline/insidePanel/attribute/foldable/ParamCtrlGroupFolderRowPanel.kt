/*
 * Builds a folding timeline row for one parameter control group. Its attributes are the effect
 * attributes whose guid is in the group's list of parameter controls, and each gets a row and
 * edit-row pair. The header shows the names of the markers and is coloured by whether this panel
 * is among the active rows of `TimelineState`. Opening and closing keep the row's pane and the
 * edit panel's pane in step, and the folder starts closed.
 */
package com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.foldable

import com.telvifen.cubism.doc.animation.movie.effect.attr.ICMvAttr
import com.telvifen.cubism.doc.animation.paramCtrl.paramCtrlGroup.ParamCtrlGroup
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineColors
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import com.telvifen.cubism.view.palette.timeline.insidePanel.AParentRowPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.ARowEditPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.Updatable
import com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.AttributeRowEditPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.ParamCtrlAttributeRowPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.effect.EffectRowPanel
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CSpacer
import com.telvifen.ui.container.layout.FillPolicy
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.control.CTwoStateIconButton

/**
 * Folder of a parameter control group: the rows of the attributes of its markers. It is shown
 * active while its markers are selected in the canvas.
 */
class ParamCtrlGroupFolderRowPanel(
    val paramCtrlGroup: ParamCtrlGroup,
    val effectRowPanel: EffectRowPanel,
    val editPanel: ParamCtrlGroupFolderRowEditPanel,
) : AParentRowPanel(), Updatable {

    /** The attributes of the markers of the group. */
    val attrs: List<ICMvAttr> = effectRowPanel.effect.attrList.filter { it.guid in paramCtrlGroup.paramCtrlGuidList }

    override val pairEditRowPanel: ARowEditPanel? get() = editPanel

    private val header = CHBox()

    /**
     * The marker names are joined with the default ", " separator.
     */
    private val label = CLabel(paramCtrlGroup.paramCtrlMarkerList.joinToString { it.name })

    init {
        // Must run before the edit rows are added, so the edit panel's accessors find this panel.
        editPanel.rowPanel = this
        header.prefHeight = 16
        getExpandButton().addOnAction { changeExpand(!foldingPane.isExpand) }
        with(header) {
            +getExpandButton()
            +label
        }
        header.setHgrow(label, FillPolicy.ALWAYS)
        foldingPane.setTop(header)
        for (attr in attrs) {
            // Child rows are tied to the effect's edit panel, while their edit rows go into this
            // folder's edit panel.
            val row = ParamCtrlAttributeRowPanel(attr, effectRowPanel.effectRowEditPanel)
            val box = CHBox()
            with(box) { +CSpacer().apply { prefWidth = 16 } }
            box.setHgrow(row, FillPolicy.ALWAYS)
            box.add(row)
            row.parentRowPanel = this
            childVbox.add(box)
            val editRow = AttributeRowEditPanel(attr, row)
            row.editRow = editRow
            // Throws if the edit panel has no child box, which its folding-row setup is relied on
            // to provide.
            editPanel.childVBox!!.add(editRow)
        }
        foldingPane.setChild(childVbox)
        jComponent = foldingPane.jFoldingPanel
        // Starts closed without a layout pass, then colours the header right away.
        applyExpand(false)
        update()
    }

    override fun changeExpand(isOpen: Boolean) {
        applyExpand(isOpen)
        // Lays out the palette again after the folder has changed size.
        TimelineState.updateLayout(false, true)
    }

    /** Opens or closes the row and its edit row (without laying out the palette). */
    private fun applyExpand(isOpen: Boolean) {
        foldingPane.isExpand = isOpen
        editPanel.foldingPane.isExpand = isOpen
        getExpandButton().state = if (isOpen) CTwoStateIconButton.State.on() else CTwoStateIconButton.State.off()
    }

    /** Shows the group active while it is among the active rows (its markers are selected). */
    override fun update() {
        // The colour depends on the panel's presence in the active rows at the moment of the call,
        // so update must run again whenever that set changes.
        header.backgroundColor = if (TimelineState.activeRowPanels().contains(this)) TimelineColors.rowSelected else TimelineColors.effectRow
    }
}
