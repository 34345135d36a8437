/*
 * Builds the name-column row for one attribute: the init block stores the attribute and parent
 * edit row, registers the row in TimelineState.attributeRowPanels, builds the widgets and then
 * shows the hbox as the row's component. initGui wires the shy and freeze buttons, the name label
 * and a value field chosen by the attribute's kind (float, int or point). Each value-field handler
 * opens an undo step on the first change of a slide and closes it once a change arrives that is no
 * longer dragging. update reads the values at the current frame back into the fields. The edit row
 * must be set before any handler or update runs, since its getter throws while unset.
 */
package com.telvifen.cubism.view.palette.timeline.insidePanel.attribute

import app.text.Messages
import com.telvifen.cubism.doc.animation.movie.effect.attr.CMvAttrF
import com.telvifen.cubism.doc.animation.movie.effect.attr.CMvAttrI
import com.telvifen.cubism.doc.animation.movie.effect.attr.CMvAttrPt
import com.telvifen.cubism.doc.animation.movie.effect.attr.ICMvAttr
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineColors
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineUtils
import com.telvifen.cubism.view.palette.timeline.insidePanel.AParentRowEditPanel
import com.telvifen.type.CColor
import com.telvifen.ui.FlatLaF.FlatLaFCommon
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.layout.FillPolicy
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.control.CTwoStateIconButton
import javax.swing.BorderFactory
import javax.swing.SwingUtilities
import kotlin.jvm.internal.Ref

/**
 * Row of an attribute that is not a parameter (position, scale, opacity, frame step ...): shy and
 * freeze buttons, its name and its value field (X and Y for a point).
 */
open class AttributeRowPanel(attr: ICMvAttr, parentRowEditPanel: AParentRowEditPanel) : AAttributeRowPanel() {

    override val hbox = CHBox()

    override val paramColorHbox = CHBox()

    val attrNameLabel = CLabel()

    override val visibilityColorForUI: CColor get() = TimelineColors.themeSecondary

    init {
        this.attr = attr
        this.parentRowEditPanel = parentRowEditPanel
        // The row is registered before its widgets exist, and jComponent is only assigned after
        // initGui has filled the hbox.
        TimelineState.attributeRowPanels.add(this)
        initGui()
        jComponent = hbox.jComponent
    }

    /** Sets the name of the attribute shown by the row. */
    open fun setAttrName() {
        attrNameLabel.text = attr.name
    }

    override fun setNameLabelSize(width: Int) {
        // An unchanged width returns early, so a divider drag revalidates only the rows whose
        // width really changes.
        if (attrNameLabel.prefWidth == width) return
        attrNameLabel.prefWidth = width
        hbox.revalidate()
    }

    private fun initGui() {
        hbox.backgroundColor = rowColor()
        attrNameLabel.textColor = CColor(FlatLaFCommon.theme.foregroundFor(rowColor().jColor))
        hbox.prefHeight = 16
        hbox.jComponent.border = BorderFactory.createMatteBorder(0, 0, 1, 0, TimelineColors.themeOutline)
        paramColorHbox.backgroundColor = visibilityColorForUI
        shyButton.toolTipText = Messages.translate("CUB3-1150")
        // Each button starts from the attribute's stored flag.
        shyButton.state = if (attr.isShyMode) CTwoStateIconButton.State.on() else CTwoStateIconButton.State.off()
        shyButton.setOnMousePressed { e ->
            if (!e.isLeftButton()) return@setOnMousePressed
            attr.isShyMode = !attr.isShyMode
            applyShyMode()
        }
        // A left-button drag records this attribute's new flag in TimelineState, and buttons the
        // drag enters copy it (see the entered handler below).
        shyButton.setOnMouseDragged { e -> if (e.isLeftButton()) TimelineState.setShyDragState(attr.isShyMode) }
        shyButton.setOnMouseEntered {
            // While a drag state is set, entering this button gives this attribute the same flag.
            // One drag across several rows therefore sets all of them alike. A null state leaves
            // the row unchanged.
            TimelineState.shyDragState()?.let { attr.isShyMode = it; applyShyMode() }
        }
        shyButton.setOnMouseReleased(ShyDragEndHandler)
        freezeButton.toolTipText = Messages.translate("CUB3-3162")
        freezeButton.state = if (attr.isFreezeMode) CTwoStateIconButton.State.on() else CTwoStateIconButton.State.off()
        freezeButton.setOnMousePressed { e ->
            if (!e.isLeftButton()) return@setOnMousePressed
            attr.isFreezeMode = !attr.isFreezeMode
            applyFreezeMode()
        }
        freezeButton.setOnMouseDragged { e -> if (e.isLeftButton()) TimelineState.setFreezeDragState(attr.isFreezeMode) }
        freezeButton.setOnMouseEntered {
            TimelineState.freezeDragState()?.let { attr.isFreezeMode = it; applyFreezeMode() }
        }
        freezeButton.setOnMouseReleased(FreezeDragEndHandler)
        with(paramColorHbox) {
            +shyButton
            +freezeButton
        }
        setAttrName()
        attrNameLabel.toolTipText = attr.name
        // The name starts 94 pixels wide until setNameLabelSize gives it the divider's width.
        attrNameLabel.prefWidth = 94
        attrNameLabel.setOnMousePressed { e ->
            if (SwingUtilities.isMiddleMouseButton(e.mouseEvent)) return@setOnMousePressed
            setOnSingleClicked()
        }
        with(hbox) {
            +paramColorHbox
            +attrNameLabel
        }
        // The name label takes all spare width, which keeps the value fields at the right edge.
        hbox.setHgrow(attrNameLabel, FillPolicy.ALWAYS)
        // Attributes of any other kind get no value field wired.
        when (val a = attr) {
            is CMvAttrF -> bindFloat(a)
            is CMvAttrI -> bindInt(a)
            is CMvAttrPt -> bindPoint(a)
        }
        // The field is editable only when the attribute and its track in the hierarchy both are.
        // The second field copies that setting.
        slidableFloat.isEditable = attr.isEditable && attr.track.editableInHierarchy
        slidableFloatSec.isEditable = slidableFloat.isEditable
    }

    private fun bindFloat(a: CMvAttrF) {
        slidableFloat.prefWidth = 50
        // A repeating attribute gets no bounds. Any other attribute is clamped to its own range.
        slidableFloat.min = if (a.isRepeat) -Float.MAX_VALUE else a.rangeMin.toFloat()
        slidableFloat.max = if (a.isRepeat) Float.MAX_VALUE else a.rangeMax.toFloat()
        var sliding = false
        slidableFloat.setOnChanged { e ->
            // selecting the row shows its old value; the field keeps the one being set
            if (!editRow.rowSelected) { setOnSingleClicked(false); slidableFloat.jSlidableFieldFloat.setNumber(e.value.toDouble(), false) }
            // Only the first change of a slide opens the undo step. While sliding stays true the
            // later drag events skip it, so a whole drag is one undo step.
            if (!sliding) undoBegin(a.track)
            sliding = e.phase.isDragging
            // The last event has a phase that is not dragging, so sliding is false. putKeyValue
            // then receives isRelease true and refreshes the graph editor and the keys.
            putKeyValue(e.value.toDouble(), !sliding)
            TimelineUtils.notifyValueChanged()
            if (!sliding) undoEnd()
        }
        with(hbox) { +slidableFloat }
    }

    private fun bindInt(a: CMvAttrI) {
        slidableFloat.prefWidth = 50
        slidableFloat.keta = 0
        // With keta 0 and a minimum of 0, the field offers no values below 0.
        slidableFloat.min = 0f
        var sliding = false
        slidableFloat.setOnChanged { e ->
            if (!sliding) undoBegin(a.track)
            sliding = e.phase.isDragging
            // The value is rounded before it is stored, for example 2.5 becomes 3. A null value
            // sequence stores nothing.
            a.valueData?.setDoubleValueAuto(TimelineState.currentFrame, Math.round(e.value).toDouble())
            TimelineUtils.notifyValueChanged()
            // Keys are refreshed once, when the slide ends, rather than on every drag event.
            if (!sliding) {
                undoEnd()
                TimelineUtils.refreshKeys()
            }
        }
        with(hbox) { +slidableFloat }
    }

    private fun bindPoint(a: CMvAttrPt) {
        slidableFloat.prefWidth = 50
        slidableFloatSec.prefWidth = 50
        // The flag lives in a Ref.BooleanRef, which lets the lambda change it, and plays the same
        // role as sliding above.
        val slidingX = Ref.BooleanRef()
        slidableFloat.setOnChanged { e ->
            if (!slidingX.element) undoBegin(a.track)
            slidingX.element = e.phase.isDragging
            // The point at the current frame is read first, so changing X keeps its existing Y.
            val p = a.getPoint(TimelineState.currentFrame)
            a.valueDataXY?.setPointAuto(TimelineState.currentFrame, e.value, p.y)
            TimelineUtils.notifyValueChanged()
            if (!slidingX.element) undoEnd()
        }
        // The Y field gets its own flag object, separate from the X field's flag.
        slidableFloatSec.setOnChanged(SlidableFloatChangeHandler(Ref.BooleanRef(), this, slidableFloatSec))
        with(hbox) {
            +slidableFloat
            +slidableFloatSec
        }
    }

    private fun applyShyMode() {
        // Removing first and adding only when shy keeps repeated toggles from listing the edit row
        // twice.
        TimelineState.shyRows.remove(editRow)
        if (attr.isShyMode) TimelineState.shyRows.add(editRow)
        shyButton.state = if (attr.isShyMode) CTwoStateIconButton.State.on() else CTwoStateIconButton.State.off()
    }

    private fun applyFreezeMode() {
        TimelineState.frozenRows.remove(editRow)
        if (attr.isFreezeMode) TimelineState.frozenRows.add(editRow)
        freezeButton.state = if (attr.isFreezeMode) CTwoStateIconButton.State.on() else CTwoStateIconButton.State.off()
        // Editability is worked out again once the freeze flag has changed.
        slidableFloat.isEditable = attr.isEditable && attr.track.editableInHierarchy
        slidableFloatSec.isEditable = slidableFloat.isEditable
        TimelineState.refresh()
    }

    override fun update() {
        // Rows outside the visible part of the palette skip reading values.
        if (!isGUIInDrawArea()) return
        val frame = TimelineState.currentFrame
        when (val a = attr) {
            is CMvAttrF -> TimelineUtils.updateSlidable(slidableFloat, a.getDoubleValue(frame).toFloat())
            is CMvAttrI -> a.valueData?.let { TimelineUtils.updateSlidable(slidableFloat, it.getIntValue(frame).toFloat()) }
            is CMvAttrPt -> {
                val p = a.getPoint(frame)
                TimelineUtils.updateSlidable(slidableFloat, p.x)
                TimelineUtils.updateSlidable(slidableFloatSec, p.y)
            }
        }
        updateSelectedColor()
    }

    /** The name takes its colour from the row's background, so that it reads on a selected row as well. */
    override fun updateSelectedColor() {
        super.updateSelectedColor()
        // The name colour is derived from the background that super has just set, which is why
        // super must run first.
        attrNameLabel.textColor = CColor(FlatLaFCommon.theme.foregroundFor(hbox.backgroundColor.jColor))
    }
}
