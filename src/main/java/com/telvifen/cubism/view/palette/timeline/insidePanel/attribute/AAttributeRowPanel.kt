package com.telvifen.cubism.view.palette.timeline.insidePanel.attribute

import com.telvifen.cubism.doc.animation.movie.effect.attr.ICMvAttr
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineColors
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineIcons
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineUtils
import com.telvifen.cubism.view.palette.timeline.insidePanel.AParentRowEditPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.AParentRowPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.ARowEditPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.ARowPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.ShyModeProvider
import com.telvifen.cubism.view.palette.timeline.insidePanel.Updatable
import com.telvifen.type.CColor
import com.telvifen.ui.FlatLaF.ColorUtils
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.control.CSlidableFloat
import com.telvifen.ui.control.CTwoStateIconButton
import com.telvifen.util.KeyState
import com.telvifen.util.UUConfig
import app.text.Messages

/**
 * Row of the name column for one attribute: its shy and freeze buttons, its name and its value
 * field, beside its edit row ([editRow]) of keys. A click selects it (Ctrl: adds or removes it,
 * Shift: up to the selected rows); the value field keys the value at the current frame.
 */
abstract class AAttributeRowPanel : ARowPanel(), ShyModeProvider, Updatable {

    private var attrValue: ICMvAttr? = null

    var attr: ICMvAttr
        /**
         * Reading attr before it is set fails with an error.
         */
        @JvmName("attrValue") get() = attrValue ?: error("the attribute of the row is not set")
        @JvmName("attrValueSet") set(value) {
            attrValue = value
        }

    fun getAttr(): ICMvAttr = attr

    private var editRowValue: AAttributeRowEditPanel? = null

    /** The edit row of keys paired with this row. */
    var editRow: AAttributeRowEditPanel
        @JvmName("editRowValue") get() = editRowValue ?: error("the edit row of the row is not set")
        @JvmName("editRowValueSet") set(value) {
            editRowValue = value
            // Setting the edit row also links it back to this row, so both directions stay paired.
            value.attributeRowPanel = this
        }

    fun setEditRow(value: AAttributeRowEditPanel) {
        editRow = value
    }

    override val pairEditRowPanel: ARowEditPanel? get() = editRowValue

    /** The edit row that holds the edit row of this one. */
    lateinit var parentRowEditPanel: AParentRowEditPanel

    /** Sets the folder (or effect) row this row is in. */
    fun setParentRowPanel(panel: AParentRowPanel?) {
        parentRowPanel = panel
    }

    private var lastInFolder = false

    /** True for the last row of a folder (drawn with the end border of the folder). */
    var isLastInFolder: Boolean
        /**
         * The JvmNames avoid a clash: the default accessors would be isLastInFolder() and
         * setLastInFolder(Boolean), and the latter is also declared below.
         */
        @JvmName("isLastInFolderValue") get() = lastInFolder
        @JvmName("isLastInFolderValueSet") set(value) {
            lastInFolder = value
        }

    fun setLastInFolder(value: Boolean) {
        lastInFolder = value
    }

    abstract val hbox: CHBox

    /** The part of the row in the colour of the attribute (its buttons). */
    abstract val paramColorHbox: CHBox

    abstract val visibilityColorForUI: CColor

    val shyButton = stateButton(TimelineIcons.shyButtonMainIcon(), TimelineIcons.shyButtonSubIcon())

    val freezeButton = stateButton(TimelineIcons.freezeButtonMainIcon(), TimelineIcons.freezeButtonSubIcon())

    /** Value field of the attribute (of the first one of a combined row). */
    val slidableFloat = CSlidableFloat()

    /** Value field of the second attribute of a combined row. */
    val slidableFloatSec = CSlidableFloat()

    override fun isShyMode(): Boolean = attr.isShyMode

    /** Width of the name of the row (set by the divider of the name column). */
    open fun setNameLabelSize(width: Int) {
        hbox.revalidate()
    }

    /** True while the row lies in the visible part of the palette. */
    fun isGUIInDrawArea(): Boolean = jComponent.isShowing && !jComponent.visibleRect.isEmpty

    /**
     * The JvmName avoids a clash with the function isGUIInDrawArea().
     */
    val isGUIInDrawArea: Boolean
        @JvmName("isGUIInDrawAreaValue") get() = isGUIInDrawArea()

    /**
     * Selects the row on a click: with the menu key it is added or removed, with Shift the rows up
     * to the selected ones are selected, else only this row ([calledFromSlidableFloat] false: the
     * keys are ignored).
     */
    open fun setOnSingleClicked(calledFromSlidableFloat: Boolean = true) {
        TimelineUtils.setCurrentTrack(attr.track)
        val order = editRow.orderNumber
        // With the command key the row is toggled and the other selected rows stay selected.
        if (calledFromSlidableFloat && KeyState.instance.isPressed(KeyState.instance.commandKey)) {
            if (editRow.rowSelected) unSelect() else select()
        } else if (calledFromSlidableFloat && KeyState.instance.isPressed(16) && TimelineState.selectedRowEditPanels.isNotEmpty()) {
            val orders = TimelineState.selectedRowEditPanels.map { it.orderNumber }
            // The range runs from the lowest to the highest of the selected rows and this one. For
            // example, selected 3 and 5 with a click on 9 selects 3 to 9.
            TimelineUtils.selectRange(minOf(orders.minOrNull() ?: order, order), maxOf(orders.maxOrNull() ?: order, order))
        } else {
            TimelineUtils.clearSelection()
            select()
        }
        TimelineUtils.updateSelection()
        TimelineState.palette.graphEditor.updateGraphEditor()
        TimelineState.refresh()
    }

    open fun select() {
        // The contains checks keep each list free of duplicates, so selecting twice changes
        // nothing.
        if (!TimelineState.selectedAttrs.contains(attr)) TimelineState.selectedAttrs.add(attr)
        if (!TimelineState.selectedAttrRowPanels.contains(this)) TimelineState.selectedAttrRowPanels.add(this)
        if (!TimelineState.selectedRowEditPanels.contains(editRow)) TimelineState.selectedRowEditPanels.add(editRow)
        editRow.rowSelected = true
        updateSelectedColor()
        editRow.repaint()
    }

    open fun unSelect() {
        TimelineState.selectedAttrs.remove(attr)
        TimelineState.selectedAttrRowPanels.remove(this)
        TimelineState.selectedRowEditPanels.remove(editRow)
        editRow.rowSelected = false
        updateSelectedColor()
        editRow.repaint()
    }

    /** Shows whether the row is selected: its background and the colour of its value label. */
    open fun updateSelectedColor() {
        // The position of the attribute among the selected ones picks its track colour for the
        // label. For example, the second selected attribute blends colour 1 half and half with the
        // row colour.
        val index = TimelineState.selectedAttrs.indexOf(attr)
        val background = if (index >= 0) selectedRowColor() else rowColor()
        // Colours are set only when they differ, so the per-frame update does not set them again.
        if (hbox.backgroundColor != background) hbox.backgroundColor = background
        if (paramColorHbox.backgroundColor != visibilityColorForUI) paramColorHbox.backgroundColor = visibilityColorForUI
        val label = slidableFloat.jSlidableFieldFloat.valueLabel
        val labelColor = if (index >= 0) {
            ColorUtils.blend(rowColor().jColor, TimelineColors.getTrackColor(index).jColor, labelBlendRatio())
        } else rowColor().jColor
        if (label.background != labelColor) label.background = labelColor
    }

    /** Shows the value of the attribute at the current frame. */
    override fun update() {
        // Rows outside the visible part are skipped on each update. Only float attributes show a
        // value; the others just update their colours.
        if (!isGUIInDrawArea()) return
        val attrF = attr as? com.telvifen.cubism.doc.animation.movie.effect.attr.CMvAttrF ?: return updateSelectedColor()
        TimelineUtils.updateSlidable(slidableFloat, attrF.getDoubleValue(TimelineState.currentFrame).toFloat())
        updateSelectedColor()
    }

    /** Keys [currentValue] at the current frame ([isRelease]: the change ends). */
    protected fun putKeyValue(currentValue: Double, isRelease: Boolean) {
        val handler = editRow.draggingHandler
        // The target is set on every call, because the same handler also serves the second
        // attribute of a combined row.
        handler.setTarget(attr)
        val frame = TimelineState.currentFrame
        // The value is passed through the attribute's reformatDigits before it is keyed.
        handler.drag(frame, attr.reformatDigits(currentValue), isRelease)
        TimelineState.palette.graphEditor.setSelectionSingle(attr, frame)
    }

    private fun stateButton(main: com.telvifen.type.CIcon, sub: com.telvifen.type.CIcon) = CTwoStateIconButton(main, sub).apply {
        setNeedAutoChangeStateOnAction(false)
        jButton.isContentAreaFilled = false
    }

    companion object {
        fun rowColor(): CColor = TimelineColors.themeSecondary

        fun selectedRowColor(): CColor = TimelineColors.rowSelected

        /** True while a drag of a value shows the hint of its keys (kept in the settings). */
        fun showsDragHint(): Boolean = UUConfig.get<Boolean>("timelinePalette.timeline.show_drag_hint", true)

        /** The hint shown while a value is dragged. */
        fun dragHintText(): String = Messages.identity("Shift + drag: finer values")

        /** Level of the status line the hint is shown at (information). */
        fun dragHintLevel(): Int = 0

        /** Part of the label colour of a selected attribute in its value label. */
        fun labelBlendRatio(): Float = 0.5f
    }
}
