/*
 * Maps mouse positions on a pad to the values of two parameters, using a fixed inset and each
 * parameter's range, and draws a marker at the values the row holds. valueAtX and valueAtY are the
 * inverse of the position arithmetic in paintPad. Along x, values run from minimum to maximum left
 * to right. Along y, they run from maximum to minimum top to bottom. The row adds itself to the
 * palette's row list when it is built. Value changes go through the palette. Keyform, visibility
 * and filter actions start from a popup opened beside the row.
 */
package com.telvifen.cubism.view.palette.parameter.ui

import com.telvifen.cubism.ActionIds
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.id.CParameterId
import com.telvifen.cubism.doc.model.param.CParameterSource
import com.telvifen.cubism.doc.model.param.group.ICParameterGroupEntry
import com.telvifen.cubism.view.palette.parameter.ParamKeyFormActions
import com.telvifen.cubism.view.palette.parameter.ParameterPalette
import com.telvifen.cubism.view.palette.parameter.ParameterPaletteController
import com.telvifen.type.CColor
import com.telvifen.type.CInsets
import com.telvifen.type.CParameterGroupEntryGuid
import com.telvifen.ui.CPainter
import com.telvifen.ui.CWidget
import com.telvifen.ui.FlatLaF.FlatLaFCommon
import com.telvifen.ui.container.CAbstractPane
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.container.layout.FillPolicy
import com.telvifen.ui.control.CCustomPaintComponent
import com.telvifen.ui.control.CLabel
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.SwingUtilities

/**
 * Parameter palette row showing two combined parameters: the two names and a pad whose horizontal
 * axis is [parameter] and vertical axis [parameterSec]; pressing or dragging on the pad sets both.
 */
class DoubleParameterRowWidget(
    val parameter: CParameterSource,
    val parameterSec: CParameterSource,
    val ctrl_Param: ParameterPalette,
) : CAbstractPane(), ParameterItemView {

    override val mainWidget: CWidget = this

    private val hbox = CHBox()
    private val pad = CCustomPaintComponent()

    override val parameter1_id: CParameterId get() = parameter.id
    override val parameter2_id: CParameterId? get() = parameterSec.id
    /**
     * These start at the defaults, and paintPad places the marker from them; within this class
     * only snapNearestKeyValue writes them.
     */
    override var param_currentValue: Float = parameter.defaultValue
    override var paramSec_currentValue: Float = parameterSec.defaultValue

    /**
     * Each row has its own controller, whose change callback repaints the pack's canvas and
     * refreshes the palette's items.
     */
    override val parameterUtils: ParameterPaletteController = ParameterPaletteController().apply {
        pack = ctrl_Param.completePack()
        setOnChanged {
            pack.repaintCanvas()
            ctrl_Param.refreshItems(false)
        }
    }

    /**
     * Pixels kept free on each side, so the 10-pixel marker centred on an edge of the range still
     * lies inside the pad.
     */
    private val inset = 6

    init {
        hbox.padding = CInsets(1, 4, 1, 4)
        hbox.setPrefHeight(72)
        hbox.add(CVBox().also {
            it.add(CLabel(parameter.name))
            it.add(CLabel(parameterSec.name))
        })
        hbox.add(pad)
        hbox.setHgrow(pad, FillPolicy.ALWAYS)
        pad.setOnRepaint { paintPad(it) }
        val mouse = object : MouseAdapter() {
            override fun mousePressed(e: MouseEvent) {
                // The left button sets values; any other button only selects this row in the
                // palette.
                if (SwingUtilities.isLeftMouseButton(e)) setFromPoint(e.x, e.y) else ctrl_Param.setSelected(this@DoubleParameterRowWidget, true)
            }

            override fun mouseDragged(e: MouseEvent) {
                if (SwingUtilities.isLeftMouseButton(e)) setFromPoint(e.x, e.y)
            }

            override fun mouseReleased(e: MouseEvent) {
                // The popup opens only when the left button is released over the pad, so a drag
                // that ends outside it just sets values.
                if (SwingUtilities.isLeftMouseButton(e) && pad.jComponent.contains(e.point)) showOperatePopup()
            }

            override fun mouseMoved(e: MouseEvent) = pad.repaint()
        }
        pad.jComponent.addMouseListener(mouse)
        pad.jComponent.addMouseMotionListener(mouse)
        setJComponent(hbox.jComponent)
        ctrl_Param.rowWidgets().add(this)
    }

    /**
     * Never below 1, so the divisions in valueAtX and valueAtY stay finite on a pad no wider or
     * taller than twice the inset.
     */
    private val padWidth: Int get() = maxOf(pad.width - 2 * inset, 1)
    private val padHeight: Int get() = maxOf(pad.height - 2 * inset, 1)

    /**
     * A zero range is taken as 1, so the mapping never divides by zero; with min = max, the pad
     * then spans one unit.
     */
    private fun range(p: CParameterSource): Float = (p.maxValue - p.minValue).takeIf { it != 0f } ?: 1f

    /**
     * Example: min -1, max 1 and a pad 212 pixels wide give padWidth 200, so x = 106 yields -1 +
     * 100 * 2 / 200 = 0.
     */
    private fun valueAtX(x: Int): Float =
        ParameterItemView.clampValue(parameter, parameter.minValue + (x - inset) * range(parameter) / padWidth)

    /** The vertical axis grows upwards. */
    private fun valueAtY(y: Int): Float =
        ParameterItemView.clampValue(parameterSec, parameterSec.maxValue - (y - inset) * range(parameterSec) / padHeight)

    /** Both values are taken from the point before either is set, as the palette shows the model's values on the row after each. */
    private fun setFromPoint(x: Int, y: Int) {
        val v1 = reformatDigits(valueAtX(x), parameter)
        val v2 = reformatDigits(valueAtY(y), parameterSec)
        ctrl_Param.setParameterValue(parameter, v1)
        ctrl_Param.setParameterValue(parameterSec, v2)
        pad.repaint()
    }

    /** The value of [parameter] under the mouse on the pad (null when the mouse is elsewhere). */
    val mouseCurrentValue: Float?
        get() = pad.jComponent.getMousePosition(true)?.let { valueAtX(it.x) }

    /** The value of [parameterSec] under the mouse on the pad. */
    val mouseCurrentValueSec: Float?
        get() = pad.jComponent.getMousePosition(true)?.let { valueAtY(it.y) }

    private fun nearestKey(p: CParameterSource, v: Float, isSelectOnly: Boolean): Float? {
        val objects: List<ACParameterControllableSource> =
            if (isSelectOnly) ctrl_Param.selectedControllables() ?: emptyList() else ctrl_Param.model().source.allObjects
        // The closest key value wins, and the first one wins a tie; with no keys on those objects
        // the result is null and the caller keeps the given value.
        return ParameterPaletteController.getKeyValues(p, objects).minByOrNull { Math.abs(it - v) }
    }

    override fun snapNearestKeyValue(v1: Float, v2: Float, isSelectOnly: Boolean) {
        val k1 = nearestKey(parameter, v1, isSelectOnly) ?: v1
        val k2 = nearestKey(parameterSec, v2, isSelectOnly) ?: v2
        // When both nearest keys already equal the values shown, nothing is set or repainted.
        if (k1 == param_currentValue && k2 == paramSec_currentValue) return
        param_currentValue = k1
        paramSec_currentValue = k2
        ctrl_Param.setParameterValue(parameter, k1)
        ctrl_Param.setParameterValue(parameterSec, k2)
        pad.repaint()
    }

    private fun paintPad(p: CPainter) {
        val x0 = inset
        val y0 = inset
        p.setAntialias(true)
        p.setColor(ParameterItem.lineColor())
        p.drawRect(x0, y0, padWidth, padHeight)
        // Inverse of the mapping: with min -1, max 1, padWidth 200 and value 0.5, x = 6 + 150 =
        // 156; y is measured from the maximum, so larger values sit higher.
        val x = x0 + ((param_currentValue - parameter.minValue) * padWidth / range(parameter)).toInt()
        val y = y0 + ((parameterSec.maxValue - paramSec_currentValue) * padHeight / range(parameterSec)).toInt()
        p.setColor(CColor(FlatLaFCommon.theme.accent()))
        p.fillOval(x - 5, y - 5, 10, 10)
    }

    override fun getParameters(): List<CParameterSource> = listOf(parameter, parameterSec)

    override fun getTargetGuids(): List<CParameterGroupEntryGuid> = listOf(parameter.guid, parameterSec.guid)

    override fun isTarget(guid: CParameterGroupEntryGuid): Boolean = parameter.guid == guid || parameterSec.guid == guid

    override fun isTarget(entry: ICParameterGroupEntry): Boolean = parameter === entry || parameterSec === entry

    override fun getParameterName(): String? = "${parameter.name} / ${parameterSec.name}"

    /** The keyform buttons beside the row, as for a single parameter; they act on both parameters at their values. */
    override fun showOperatePopup() {
        // An existing multi-row selection is kept when this row is already in it; otherwise this
        // row becomes the only selected one.
        if (!ctrl_Param.isSelected(this)) {
            ctrl_Param.clearSelection()
            ctrl_Param.setSelected(this, true)
        }
        val target = ctrl_Param.completePack().mainFrameCtrl.getPaletteCtrl_param().keyformTarget()
        // The visibility, isolate, group filter and combined actions are handed only the first
        // parameter.
        val actions = ParameterPopupManager.ParameterActions(
            parameterGuid = parameter.guid,
            onEditExtendedInterpolation = {},
            onAddKeyForm = { ParamKeyFormActions.execute(ActionIds.Keyform.addKeyForm(), ctrl_Param.model(), target) },
            onRemoveKeyForm = { ParamKeyFormActions.execute(ActionIds.Keyform.removeKeyForm(), ctrl_Param.model(), target) },
            onApplyExtendedInterpolation = {},
            onToggleVisibility = { parameterUtils.toggleVisibility(parameter) },
            onIsolateParameter = { parameterUtils.isolateParameter(parameter, ctrl_Param.selectedControllables()) },
            onClearGroupFilter = { parameterUtils.clearGroupFilter(parameter, ctrl_Param.selectedControllables()) },
            onToggleCombined = { parameterUtils.toggleCombined(parameter, ctrl_Param.selectedControllables()) }
        )
        val at = hbox.jComponent.locationOnScreen
        // The popup opens at the top-right corner of the row, in screen coordinates.
        ParameterPopupManager.showPrimary(actions, at.x + hbox.width, at.y)
    }

    override fun setOnLeftSingleClicked(event: MouseEvent) = ctrl_Param.onRowPressed(this, event)

    override fun setOnLeftDoubleClicked(event: MouseEvent) = ctrl_Param.handleDoubleClick()

    override fun updateSelection(selected: Boolean) {
        // Selection only changes the background of the inner box, which is then repainted.
        hbox.setBackgroundColor(if (selected) ParameterItem.selectedBackground() else ParameterItem.normalBackground())
        hbox.repaint()
    }
}
