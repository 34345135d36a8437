/*
 * Builds a folding timeline row for one part of a form-edit effect. It selects the effect
 * attributes whose guid belongs to the part or to one of its descendants, and makes a row and
 * edit-row pair for each of them. The panel links itself to its edit panel and registers in
 * `TimelineState.formEditFolderRows`. The folding panes of the row and the edit panel are always
 * opened and closed together by `applyExpand`. The folder starts closed.
 */
package com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.foldable

import com.telvifen.cubism.doc.animation.movie.effect.attr.ICMvAttr
import com.telvifen.cubism.doc.model.parts.CPartSource
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineColors
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import com.telvifen.cubism.view.palette.timeline.insidePanel.AParentRowPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.ARowEditPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.Updatable
import com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.AttributeRowEditPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.AttributeRowPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.effect.EffectRowPanel
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CSpacer
import com.telvifen.ui.container.layout.FillPolicy
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.control.CTwoStateIconButton

/**
 * Folder of a top part in the form edit effect: the rows of the attributes of the objects in the
 * part (and in its parts).
 */
class FormEditFolderRowPanel(
    val partSource: CPartSource,
    val effectRowPanel: EffectRowPanel,
    val editPanel: FormEditFolderRowEditPanel,
) : AParentRowPanel(), Updatable {

    /** The attributes of the objects in the part. */
    val attrs: List<ICMvAttr>

    val shyButton = CTwoStateIconButton()

    override val pairEditRowPanel: ARowEditPanel? get() = editPanel

    private val label = CLabel(partSource.nameOrIdString)

    init {
        // The guids are collected into a set so that filtering the effect's attributes costs one
        // lookup per attribute.
        val guids = partSource.getAllDescendant(true).map { it.guid }.toSet()
        // The attributes keep the order of the effect's attribute list, not the order of the part
        // hierarchy.
        attrs = effectRowPanel.effect.attrList.filter { it.guid in guids }
        // Back-link that the edit panel needs for its attribute list, key track and editability.
        editPanel.rowPanel = this
        TimelineState.formEditFolderRows.add(this)
        val header = CHBox()
        header.backgroundColor = TimelineColors.formEditFolderRow
        header.prefHeight = 16
        // The button toggles the current state, and changeExpand also asks the palette to lay out
        // again.
        getExpandButton().addOnAction { changeExpand(!foldingPane.isExpand) }
        with(header) {
            +getExpandButton()
            +label
        }
        header.setHgrow(label, FillPolicy.ALWAYS)
        foldingPane.setTop(header)
        for (attr in attrs) {
            val row = AttributeRowPanel(attr, editPanel)
            val box = CHBox()
            // The 16-pixel spacer indents the child rows under the folder header.
            with(box) { +CSpacer().apply { prefWidth = 16 } }
            box.setHgrow(row, FillPolicy.ALWAYS)
            box.add(row)
            row.parentRowPanel = this
            childVbox.add(box)
            val editRow = AttributeRowEditPanel(attr, row)
            row.editRow = editRow
            // This line throws if the edit panel has no child box, so it relies on the edit
            // panel's own initialisation having created one.
            editPanel.childVBox!!.add(editRow)
        }
        foldingPane.setChild(childVbox)
        jComponent = foldingPane.jFoldingPanel
        // The folder starts closed. applyExpand is used here instead of changeExpand, so no
        // palette layout runs during construction.
        applyExpand(false)
    }

    /** The shy state of the part is that of the form edit attributes of its objects. */
    val mvPart: MvPartShyState = MvPartShyState()

    inner class MvPartShyState {
        // Sets the shy mode on every attribute of the part at once.
        fun setShyMode(value: Boolean) = attrs.forEach { it.isShyMode = value }
    }

    override fun changeExpand(isOpen: Boolean) {
        applyExpand(isOpen)
        // After the panes change size, the palette layout is refreshed.
        TimelineState.updateLayout(false, true)
    }

    /** Opens or closes the row and its edit row (without laying out the palette). */
    private fun applyExpand(isOpen: Boolean) {
        foldingPane.isExpand = isOpen
        // The edit panel's pane follows the row's pane, so key rows stay aligned with their name
        // rows.
        editPanel.foldingPane.isExpand = isOpen
        getExpandButton().state = if (isOpen) CTwoStateIconButton.State.on() else CTwoStateIconButton.State.off()
    }

    override fun update() {
        // The highlight colour follows the selection state of the edit panel and is only reapplied
        // when update runs.
        label.textColor = if (editPanel.rowSelected) TimelineColors.themeHighlight else TimelineColors.formEditMode2Text
    }
}
