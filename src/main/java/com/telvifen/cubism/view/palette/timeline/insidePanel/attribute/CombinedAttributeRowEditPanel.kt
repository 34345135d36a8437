/*
 * Draws and edits one timeline row that holds two float attributes, with the keys of `attr` in the
 * upper half and those of `attrSec` in the lower half. The constructor binds each attribute to its
 * own key dragger, routes repaints to `paint_exe` and installs the key mouse handling on the paint
 * component. `getAttrList`, `getLastChildOrderNumber` and `isEditable` widen the base behaviour so
 * that both attributes count. When painting, each half gets its own clipped, translated painter,
 * so key drawing works in local coordinates for either attribute.
 */
package com.telvifen.cubism.view.palette.timeline.insidePanel.attribute

import com.telvifen.cubism.doc.animation.movie.effect.attr.CMvAttrF
import com.telvifen.cubism.doc.animation.movie.effect.attr.ICMvAttr
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineColors
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineUtils
import com.telvifen.cubism.view.palette.timeline.loopAnimation.LoopRangeDrawer
import com.telvifen.ui.CPainter
import com.telvifen.ui.container.CBorderPane
import com.telvifen.ui.control.CCustomPaintComponent

/**
 * Edit row of a combined parameter pair: the keys of the first parameter in its upper half and
 * those of the second in its lower half, each half with its own order number.
 */
class CombinedAttributeRowEditPanel(
    attr: ICMvAttr,
    val attrSec: CMvAttrF,
    rowPanel: CombinedAttributeRowPanel,
) : AAttributeRowEditPanel() {

    /**
     * Single canvas for both halves, so the row is one component with one preferred height.
     */
    override val paintComp = CCustomPaintComponent()

    /** Order number of the lower half (the second parameter). */
    var orderNumberSec = 0x7FFFFFFF

    /** Keys the value of the second parameter from its value field. */
    val draggingHandlerSec = KeyValueDragger()

    @JvmName("getAttrSec_")
    fun getAttrSec(): CMvAttrF = attrSec

    /**
     * The two draggers are bound separately, so a value drag on one parameter never writes keys to
     * the other.
     */
    init {
        this.attr = attr
        attributeRowPanel = rowPanel
        draggingHandler.bindAttr(attr)
        draggingHandlerSec.bindAttr(attrSec)
        paintComp.prefHeight = 64
        paintComp.setOnRepaint { paint_exe(it) }
        bindKeyMouse(paintComp)
        jComponent = CBorderPane(paintComp).jComponent
    }

    override fun getAttrList(): Array<ICMvAttr> = arrayOf(attr, attrSec)

    /**
     * The row spans two order numbers, and the lower half's number is reported as its last one.
     */
    override fun getLastChildOrderNumber(): Int = orderNumberSec

    /**
     * The row is editable only when the base check and the second attribute both allow it.
     */
    override fun isEditable(): Boolean = super.isEditable() && attrSec.isEditable

    override fun paint_exe(painter: CPainter) {
        val w = paintComp.width
        val half = paintComp.height / 2
        // The loop range is drawn first, so the selection fills below paint over it.
        LoopRangeDrawer.drawLoopRange(painter, 0, w, paintComp.height)
        if (rowSelected) {
            painter.setColor(TimelineColors.rowSelected)
            painter.fillRect(0, 0, w, paintComp.height)
        }
        for ((index, a) in listOf(attr, attrSec).withIndex()) {
            // Each half is tested against its own order number, so a row-range selection can
            // highlight just one half.
            val order = if (index == 0) orderNumber else orderNumberSec
            val from = TimelineState.selectionFrom()
            // When only the start of a selection exists, the end falls back to it. Example: from
            // 10 and to 4 fills from frame 4 across a 6-frame span, offset left by half the scale.
            val to = TimelineState.selectionTo() ?: from
            if (from != null && to != null && TimelineUtils.isSelectedRow(order)) {
                painter.setColor(TimelineColors.rowSelectedArea)
                painter.fillRect(LoopRangeDrawer.toPixels(minOf(from, to), -TimelineState.scale / 2.0), index * half,
                    TimelineState.frameSpanToPixels(kotlin.math.abs(to - from), TimelineState.scale.toDouble()), half)
            }
            val keys = a.keyFrames.asList()
            // While keys are being dragged, the full key list is replaced by the keys found in
            // draggingOtherKeys plus draggingKeys.
            val shown = if (draggingKeys.isEmpty()) keys else keys.filter { it in draggingOtherKeys } + draggingKeys
            // The sub-painter is translated to (0, index * half) and sized w by half, so drawKeys
            // sees each half as its own strip. It is disposed right after use.
            val sub = CPainter(painter.graphics.create(0, index * half, w, half), this)
            drawKeys(sub, shown, selectedKeys, half)
            sub.dispose()
        }
        painter.setColor(TimelineColors.gridRow)
        // The middle line separates the two parameters, and the last pixel row closes the row.
        painter.drawLine(0, half, w, half)
        painter.drawLine(0, paintComp.height - 1, w, paintComp.height - 1)
    }
}
