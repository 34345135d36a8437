/*
 * Shows one parameter as a palette row: an optional chain button, a name label, a custom-painted
 * bar that shows keyforms and a thumb, and a numeric value field. Pressing or dragging on the bar
 * turns the mouse x into a value with getMouseCurrentValue. That value is stored in
 * param_currentValue, which is backed by sliderFloat, and is pushed to the palette through
 * ctrl_Param.setParameterValue. The right button snaps to the nearest key instead. Each repaint
 * runs paint_exe, which rebuilds a NormalKeyformSelection from the model and the row's selected
 * objects to pick the marker images. Both constructors must assign parameter and ctrl_Param before
 * initGui, because initGui reads both. Only the second constructor can build the right-click
 * variant, which has no chain button, no divider and no popup.
 */
package com.telvifen.cubism.view.palette.parameter.ui

import app.text.Messages
import com.telvifen.cubism.ActionIds
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.id.CParameterId
import com.telvifen.cubism.doc.model.interpolator.extendedInterpolation.ExtendedInterpolationActions
import com.telvifen.cubism.doc.model.morphTarget.MorphTargetConstraintEditDialog
import com.telvifen.cubism.doc.model.morphTarget.MorphTargetKeyIcons
import com.telvifen.cubism.doc.model.morphTarget.MorphTargetParameterUtils
import com.telvifen.cubism.doc.model.param.CParameterSource
import com.telvifen.cubism.doc.model.param.group.ICParameterGroupEntry
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.cubism.view.context.CEViewContext
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.cubism.view.palette.parameter.ParamKeyFormActions
import com.telvifen.cubism.view.palette.parameter.ParameterPalette
import com.telvifen.cubism.view.palette.parameter.ParameterPaletteController
import com.telvifen.graphics.CImage
import com.telvifen.graphics.HiDPIUtils
import com.telvifen.graphics.ResolutionImageSet
import com.telvifen.type.CArrayList
import com.telvifen.type.CColor
import com.telvifen.type.CInsets
import com.telvifen.type.CParameterGroupEntryGuid
import com.telvifen.type.CParameterGuid
import com.telvifen.type.CSize
import com.telvifen.ui.CPainter
import com.telvifen.ui.CWidget
import com.telvifen.ui.FlatLaF.FlatLaFCommon
import com.telvifen.ui.FlatLaF.component.CFlatLaFAutoSwitchIcon
import com.telvifen.ui.container.CAbstractPane
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CSimplePane
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.container.layout.FillPolicy
import com.telvifen.ui.control.CBlocker
import com.telvifen.ui.control.CCustomPaintComponent
import com.telvifen.ui.control.CIconButton
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.control.CSlidableFloat
import com.telvifen.ui.event.ButtonStateUtil
import com.telvifen.ui.window.CDialog
import com.telvifen.util.UiThreads
import java.awt.Component
import java.awt.GraphicsConfiguration
import java.awt.Point
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.SwingUtilities

/**
 * Parameter palette row showing a single parameter: name label, key markers bar and value field.
 */
class SingleParameterRowWidget : CAbstractPane, ParameterItemView, ParameterDividerHost {

    /**
     * The row itself; paint_exe reads the hover position from the component that the constructors
     * install with setJComponent.
     */
    override val mainWidget: CWidget = this

    /**
     * When true, initGui leaves out the chain panel and the divider and computes the label width.
     * A press never selects the row, and showOperatePopup returns at once. Only the second
     * constructor sets it.
     */
    private var rightClickMenu: Boolean = false
    /**
     * Must be true for the chain button to combine this parameter with the next sibling.
     */
    var combinedEnable: Boolean = true

    /**
     * Used only by the second constructor, which wraps hbox in a blockable pane.
     */
    val blocker = CBlocker()

    /**
     * Holds every child widget. Its background follows selection, and paint_exe fills the bar with
     * the same colour so the bar matches the row.
     */
    private val hbox = CHBox()

    private var paramName: String? = null

    /**
     * Backing store for param_currentValue: the property getter reads this field and the setter
     * writes it.
     */
    val sliderFloat = CSlidableFloat()

    lateinit var parameter: CParameterSource
        private set
    var reinitParameterUiItemList: (() -> Unit)? = null
    lateinit var ctrl_Param: ParameterPalette
        private set
    /**
     * Sets the drag scale of the value field to range/1000. For example, a -30..30 parameter moves
     * 0.06 per unit of drag.
     */
    internal val dragPicth = 1000f
    /**
     * Row height and bar height. With the 20 px value field, initGui pads the field by (26-20)/2 =
     * 3 px above and below.
     */
    internal val iconHeight: Int = 26
    /**
     * Preferred bar width; it is also subtracted when the right-click variant sizes its label.
     */
    internal val sliderWidth: Int = 50
    /**
     * Despite the name, this records whether the right button was down at the last mouse event.
     * paintNormalKey passes it as isSelectOnly, so hover snapping then looks only at the selected
     * objects' keys.
     */
    internal var latestIsShiftDown: Boolean = false
    /**
     * Always null for a single-parameter row.
     */
    override val parameter2_id: CParameterId? = null
    override var paramSec_currentValue: Float = 0f

    /**
     * The onChanged callback reads pack when it fires. pack is assigned only at the end of each
     * constructor, so the callback must not fire before construction completes.
     */
    override var parameterUtils: ParameterPaletteController = ParameterPaletteController().apply {
        setOnChanged {
            pack.repaintCanvas()
            ctrl_Param.refreshItems(false)
            pack.updateManager.updateSelectionBySelectorSelected(repaint = true)
            MorphTargetConstraintEditDialog.refresh(pack)
        }
    }

    /**
     * The palette's own row list; each constructor appends this row to it.
     */
    private lateinit var paramRowWidgetList: CArrayList<ParameterItemView>

    /**
     * Snapshot of the palette selection taken at construction and not refreshed here. Key
     * classification, select-only snapping and the popup actions all use this snapshot.
     */
    internal var selectedObjects: List<ACParameterControllableSource>? = null

    private val paramNameLabel = CLabel()
    /**
     * The bar surface that both mouse listeners are attached to; paint_exe draws its contents.
     */
    private val paintComp = CCustomPaintComponent()

    /**
     * Builds a plain row at the parameter's default value; hbox becomes the component directly,
     * without a blocker wrapper.
     */
    constructor(parameter: CParameterSource, ctrl_Param: ParameterPalette) {
        this.parameter = parameter
        this.paramName = parameter.name
        // Goes through setParamValue, which rounds the value and skips it when it is unchanged;
        // the next line then sets the field directly to the raw default.
        this.param_currentValue = parameter.defaultValue

        sliderFloat.setValue(parameter.defaultValue)
        selectedObjects = ctrl_Param.selectedControllables()

        // Must be assigned before initGui, which registers the label, reads sliderFieldWidth and
        // creates the divider through this field.
        this.ctrl_Param = ctrl_Param
        initGui()
        setJComponent(hbox.jComponent)

        paramRowWidgetList = ctrl_Param.rowWidgets()
        paramRowWidgetList.add(this)

        // Assigned last, so parameterUtils' onChanged has a pack only once the row is fully built.
        parameterUtils.pack = ctrl_Param.completePack()
    }

    /**
     * Starts the row at the given value f instead of the default, and wraps hbox in the blocker
     * pane so the row can be blocked.
     */
    constructor(
        parameter: CParameterSource,
        f: Float,
        ctrl_Param: ParameterPalette,
        rightClickMenu: Boolean = false,
    ) {
        this.parameter = parameter
        this.paramName = parameter.name
        this.param_currentValue = f

        sliderFloat.setValue(f)
        selectedObjects = ctrl_Param.selectedControllables()

        this.ctrl_Param = ctrl_Param
        this.rightClickMenu = rightClickMenu
        this.combinedEnable = true
        initGui()
        val tmpPane = blocker.createBlockableWrapperPane(hbox)
        setJComponent(tmpPane.jComponent)

        paramRowWidgetList = ctrl_Param.rowWidgets()
        paramRowWidgetList.add(this)

        parameterUtils.pack = ctrl_Param.completePack()
    }

    /**
     * Returns the inner hbox, not the blocker wrapper that the second constructor installs.
     */
    fun getMainComponent(): CWidget = hbox

    override fun getParameters(): List<CParameterSource> = listOf(parameter)

    override fun getTargetGuids(): List<CParameterGroupEntryGuid> = listOf(parameter.guid)

    /**
     * Finds the key nearest v1. If that key is already the current value, nothing happens.
     * Otherwise the value is set locally at once so the thumb moves, and the palette update is
     * scheduled through UiThreads.invokeLaterOnce under a fixed key. v2 is not read.
     */
    override fun snapNearestKeyValue(v1: Float, v2: Float, isSelectOnly: Boolean) {
        getNearestKeyValue(v1, isSelectOnly)?.let { b ->
            if (b == param_currentValue) {
                return
            }
            param_currentValue = b

            UiThreads.invokeLaterOnce(
                10,
                "SingleParameterRowWidget_mousePressed",
                true
            ) {
                param_currentValue = b
                ctrl_Param.setParameterValue(parameter, param_currentValue)
            }
        }
    }

    /**
     * Returns null for a null input, or when no object has keys. With isSelectOnly the search
     * covers only the snapshot of selected objects (empty if none); otherwise it covers every
     * model object. Example: keys [-30, 0, 30] and v = 12 give 0, because |12-0| = 12 is less than
     * |12-30| = 18. On a tie, minByOrNull keeps the first key in list order.
     */
    fun getNearestKeyValue(v: Float?, isSelectOnly: Boolean): Float? {
        if (v == null) {
            return null
        }
        val list: List<ACParameterControllableSource> = if (isSelectOnly) {
            this.selectedObjects ?: emptyList()
        } else {
            ctrl_Param.model().source.allObjects
        }
        val values = ParameterPaletteController.keyValues(parameter, list)
        return values.minByOrNull { Math.abs(it - v) }
    }

    fun setOnReinitGUI(f: () -> Unit) {
        this.reinitParameterUiItemList = f
    }

    /**
     * If this row is not selected, the double click only reaches the palette. Otherwise the
     * single-click selection logic runs first.
     */
    override fun setOnLeftDoubleClicked(event: MouseEvent) {
        if (!this.ctrl_Param.isSelected(this)) {
            this.ctrl_Param.handleDoubleClick()
            return
        }

        this.setOnLeftSingleClicked(event)
        this.ctrl_Param.handleDoubleClick()
    }

    /**
     * A selected row first drops its selection, unless the event is a popup trigger, which returns
     * early. The row is then reselected by button: left adds it to the selection, right selects a
     * range up to it, and anything else makes it the only selection. The canvas repaints only in
     * the modeling view with the modeler onion-skin preview on.
     */
    override fun setOnLeftSingleClicked(event: MouseEvent) {
        if (this.ctrl_Param.isSelected(this)) {
            if (event.isPopupTrigger) {
                // POPUP button
                return
            }

            this.updateSelection(false)

            this.ctrl_Param.setSelected(this, false)
        }

        if (ButtonStateUtil.isLeftButtonDown(event)) {
            ctrl_Param.setSelected(this, true)
        } else {
            if (ButtonStateUtil.isRightButtonDown(event)) {
                ctrl_Param.selectRange(this)
            } else {
                setSelectParameter()
            }
        }

        val pack = ctrl_Param.completePack()
        if (
            pack.currentViewContext is CEViewContext_ModelingView &&
            AppSetting.tool.onionskinSetting.previewEnabled_modeler.get()
        ) {
            pack.repaintCanvas()
        }
    }

    /**
     * Exclusive selection: clears every other row first.
     */
    fun setSelectParameter() {
        ctrl_Param.clearSelection()
        ctrl_Param.setSelected(this, true)
    }

    /**
     * The chain panel always takes the parameter's visibility colour; only hbox changes with
     * selection.
     */
    override fun updateSelection(selected: Boolean) {
        chainPanel.setBackgroundColor(visibilityColorForUI)
        hbox.setBackgroundColor(if(selected) ParameterItem.selectedBackground() else ParameterItem.normalBackground())
    }

    /**
     * True when the component is the dialog window itself or any descendant of it.
     */
    private fun checkInside(dialog: CDialog, component: Component): Boolean {
        return dialog.jDialog == component || dialog.jDialog.isAncestorOf(component)
    }

    /**
     * Shared listener on the bar for press, release and exit.
     */
    private val paintCompMouseListener: MouseAdapter =
        object : MouseAdapter() {
            override fun mousePressed(event: MouseEvent?) {
                // Records the right-button state so the next repaint's hover marker uses the same
                // key source.
                latestIsShiftDown = event?.let { ButtonStateUtil.isRightButtonDown(it) } ?: false

                event?.let {
                    val f = getMouseCurrentValue(it.getX())
                    // Pressing an unselected bar also selects its row, except in the right-click
                    // variant.
                    if(!ctrl_Param.isSelected(this@SingleParameterRowWidget) && !rightClickMenu)
                    {
                        setOnLeftSingleClicked(it)
                    }
                    // The right button snaps to the nearest key, passing the right-button state as
                    // isSelectOnly. Other buttons use the raw value after reformatDigits.
                    if (SwingUtilities.isRightMouseButton(it)) {
                        snapNearestKeyValue(f, 0f, ButtonStateUtil.isRightButtonDown(it))
                    } else {
                        param_currentValue = reformatDigits(f, parameter)
                        ctrl_Param.setParameterValue(parameter, param_currentValue)
                    }
                }

                hbox.repaint()
            }

            // The part palette is updated on every release, even when no popup follows.
            override fun mouseReleased(event: MouseEvent?) {
                latestIsShiftDown = event?.let { ButtonStateUtil.isRightButtonDown(it) } ?: false
                ctrl_Param.completePack().updatePartPalette(true)

                event?.let {
                    // Converts into hbox coordinates. For example, if the bar starts at x=120 in
                    // hbox, an event at x=-150 becomes -30 and the popup is skipped.
                    val point: Point =
                        SwingUtilities.convertPoint(
                            paintComp.jComponent,
                            it.getX(),
                            it.getY(),
                            hbox.jComponent
                        )
                    if (point.x < 0 || point.x >= hbox.width) {
                        return
                    }
                    showOperatePopup()
                }
            }

            // Repaints so the hover marker disappears once the mouse leaves the bar.
            override fun mouseExited(event: MouseEvent?) {
                hbox.repaint()
                super.mouseExited(event)
            }
        }

    private val paintCompMouseMotionListener: MouseAdapter =
        object : MouseAdapter() {
            // Same value logic as a press, but without any selection change.
            override fun mouseDragged(event: MouseEvent?)  {
                latestIsShiftDown = event?.let { ButtonStateUtil.isRightButtonDown(it) } ?: false
                event?.let {
                    val f = getMouseCurrentValue(it.getX())
                    if (SwingUtilities.isRightMouseButton(it)) {
                        snapNearestKeyValue(f, 0f, ButtonStateUtil.isRightButtonDown(it))
                    } else {
                        param_currentValue = reformatDigits(f, parameter)
                        ctrl_Param.setParameterValue(parameter, param_currentValue)
                    }
                }
                super.mouseDragged(event)
            }

            // Repaints on every move so the hover marker follows the nearest key.
            override fun mouseMoved(event: MouseEvent?) {
                latestIsShiftDown = event?.let { ButtonStateUtil.isRightButtonDown(it) } ?: false
                hbox.repaint()
                super.mouseMoved(event)
            }
        }

    /**
     * Inverse of valueToXPos, with a 10 px left margin. A zero range is treated as 1 to avoid
     * dividing by zero. Example: min -30, max 30 and bar width 120 give mx=70 → (60*60/120) - 30 =
     * 0. The result passes through ParameterItemView.clampValue.
     */
    private fun getMouseCurrentValue(mx: Int): Float {
        var f = parameter.maxValue - parameter.minValue
        if (f == 0f) {
            f = 1f
        }
        val f1 = (mx - 10) * f / this.parameterBarWidth + parameter.minValue
        return ParameterItemView.clampValue(parameter, f1)
    }

    /** The parameter value under the mouse on the bar ([getMouseCurrentValue]). */
    val mouseCurrentValue: Float?
        @JvmName("mouseCurrentValueValue") get() = getMouseCurrentValue()

    /**
     * Null when the mouse is not over the bar or its children; paintNormalKey then draws no hover
     * marker.
     */
    fun getMouseCurrentValue(): Float? {
        val mousePosition: Point? = paintComp.jComponent.getMousePosition(true)
        return mousePosition?.let { getMouseCurrentValue(it.getX().toInt()) }
    }

    /**
     * Leaves 10 px at each end; at least 1 so the value/position conversions never divide by zero.
     */
    private val parameterBarWidth: Int
        get() = Math.max(paintComp.getWidth() - 20, 1)

    internal val lineCenterY: Int
        get() = paintComp.getHeight() / 2

    /**
     * Parameter's visibility colour at 50 % alpha, used for the chain panel background.
     */
    private val visibilityColorForUI: CColor
        get() = ParameterItem.uiColor(parameter.visibilityColorAlpha50)

    override val parameter1_id: CParameterId
        get() = parameter.id

    override var param_currentValue: Float
        get() = sliderFloat.getValue()
        set(v) {
            setParamValue(this.sliderFloat, v)
        }

    /**
     * Returns early when the value is unchanged, so nothing repaints. Otherwise it stores the
     * rounded value and repaints.
     */
    private fun setParamValue(sliderFloat: CSlidableFloat, f: Float) {
        if (sliderFloat.getValue().equals(f)) {
            return
        }
        sliderFloat.setValue(ParameterPaletteController.roundValue(f))


        repaint()
    }

    override fun getParameterName(): String? {
        return paramName
    }

    /**
     * Revalidation is needed so hbox lays out its children again for the new label width.
     */
    override fun setNameLabelSize(width: Int) {
        paramNameLabel.setPrefWidth(width)
        hbox.revalidate()
    }

    /**
     * The icon switches between the chain images and takes its colour from chainPanel. It reads
     * chainPanel only when painted, after both properties are initialised.
     */
    private val chainButton: CIconButton = CIconButton().apply {
        val icon = CFlatLaFAutoSwitchIcon()
        icon.setIcons(ParameterItemView.chainIcon(), ParameterItemView.chainIconSelected())
        icon.setOnColor { chainPanel.getBackgroundColor() }
        setIcon(icon)
        setDisabledIcon(ParameterItemView.chainIconDisabled())
        setDisabledSelectedIcon(ParameterItemView.chainIconDisabled())
        getJButton().setContentAreaFilled(false)
    }
    private val chainPanel = CSimplePane()

    /**
     * Clears hbox and then adds, left to right: chain panel (normal rows only), name label,
     * divider (normal rows only), bar and value field. Running it again rebuilds the row rather
     * than appending to it.
     */
    private fun initGui() {
        paintComp.getJComponent().addMouseMotionListener(paintCompMouseMotionListener)
        paintComp.getJComponent().addMouseListener(paintCompMouseListener)
        paintComp.setOpaque(true)
        paintComp.setPrefSize(CSize(this.sliderWidth, this.iconHeight))
        paintComp.setOnRepaint { painter -> paint_exe(painter) }

        // chainButton
        chainButton.setToolTipText(Messages.translate("CUB3-1129"))



        hbox.removeAll()
        hbox.setOpaque(true)
        hbox.setName("singleRangeBox")
        hbox.setPadding(CInsets(0, 0, 0, 4))
        hbox.setPrefHeight(this.iconHeight)


        if(!rightClickMenu) {
            chainPanel.setOpaque(true)

            chainButton.setOpaque(false)
            // Combines only when this parameter is in its parent group and the next sibling is a
            // CParameterSource. The last entry gets null from getOrNull, and nothing happens.
            chainButton.addOnAction { _ ->
                val children: CArrayList<ICParameterGroupEntry> = parameter.getParentGroup().children
                val indexOf: Int = children.indexOf(parameter)
                if (indexOf == -1) {
                    return@addOnAction
                }
                val ic = children.getOrNull(indexOf + 1)
                if (ic is CParameterSource && combinedEnable) {
                    MorphTargetParameterUtils.prepareCombine(parameter)
                    parameter.setCombined(true)
                    // Full item refresh, since a combined parameter changes which rows the palette
                    // shows.
                    this.ctrl_Param.refreshItems(true)
                    return@addOnAction
                }
            }
            chainPanel.unaryPlus(chainButton)
            hbox.unaryPlus(chainPanel)
        }

        // Parameters label
        paramNameLabel.setOpaque(false)
        paramNameLabel.setForgroundColor(CColor(FlatLaFCommon.theme.labelForeground()))
        paramNameLabel.setName(parameter.id.toString())
        // A null name becomes the text "null" through toString.
        paramNameLabel.setText(paramName.toString())

        // Registers the label with the palette under its visible text.
        this.ctrl_Param.registerLabel(this.paramNameLabel.getText(), this.paramNameLabel)
        hbox.unaryPlus(paramNameLabel)

        // For the right-click variant, the width comes from hbox's preferred width at this point,
        // before the bar and value field are added.
        paramNameLabel.setPrefWidth(
            if (rightClickMenu)
                getParameterLabelWidthForRightClick(hbox.getPrefWidth())
            else
                94
        )


        if(!rightClickMenu){
            hbox.unaryPlus(ParameterDividerHost.createDivider(hbox, ctrl_Param))
        }

        hbox.unaryPlus(paintComp)

        // Numeric value field, vertically centered in the row
        val box1 = CVBox()
        box1.setOpaque(false)
        // Centres the 20 px field vertically: (26 - 20) / 2 = 3 px top and bottom.
        val padding: Int = (hbox.getPrefHeight() - 20) / 2
        box1.setPadding(CInsets(padding, 0, padding, 0))
        sliderFloat.setOpaque(false)
        sliderFloat.getJSlidableFieldFloat().textField().setOpaque(false)
        sliderFloat.setPrefSize(CSize(this.ctrl_Param.sliderFieldWidth(), 20))
        // One drag step covers 1/1000 of the parameter range.
        sliderFloat.setMouseDragScale((parameter.getMaxValue() - parameter.getMinValue()) / dragPicth)
        sliderFloat.setMin(parameter.getMinValue())
        sliderFloat.setMax(parameter.getMaxValue())
        // Clicking in the text field opens the operation popup.
        sliderFloat.getJSlidableFieldFloat().textField().addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(event: MouseEvent?) {
                showOperatePopup()
                super.mouseClicked(event)
            }
        })

        // Every edit in the field is pushed to the palette and repaints the bar.
        sliderFloat.setOnChanged { x1 ->
            sliderFloat.setKeta(1)
            param_currentValue = x1.newValue()
            ctrl_Param.setParameterValue(parameter, param_currentValue)
            hbox.repaint()
        }
        box1.unaryPlus(sliderFloat)
        hbox.unaryPlus(box1)
        // The bar takes all extra horizontal space, so its width and therefore parameterBarWidth
        // depend on the palette width.
        hbox.setHgrow(paintComp, FillPolicy.ALWAYS)
        hbox.revalidate()
        // Starts with the unselected background and the visibility colour.
        updateSelection(false)
    }


    /**
     * Places the image so its centre lands on (x, y).
     */
    internal fun drawCenteringImage(painter: CPainter, image: CImage, x: Int, y: Int) {
        painter.drawImage(image, x - image.getWidth() / 2, y - image.getHeight() / 2)
    }


    /**
     * Centres the image on the bar position of value, on the bar's centre line.
     */
    internal fun drawCenteringImage(painter: CPainter, image: CImage, value: Float) {
        this.drawCenteringImage(painter, image, this.valueToXPos(value), this.lineCenterY)
    }

    /**
     * Always fills the background first. When key display is off, it stops there, with no line,
     * keys or thumb. Example: a bar 140×26 draws the line from x=10 to x=130 at y=13, with ±3 px
     * ticks at both ends.
     */
    private fun paint_exe(painter: CPainter) {
        HiDPIUtils.applyRenderingHints(painter.getGraphics())

        painter.setColor(hbox.getBackgroundColor())
        painter.fillRect(0, 0, paintComp.getWidth(), paintComp.getHeight())

        if (!ctrl_Param.isKeyDisplayEnabled()) {
            return
        }

        // Runs on every repaint while key display is enabled.
        ParameterPopupManager.notifyParameterChanged(parameter.guid)

        val currentX = this.valueToXPos(this.param_currentValue)
        // Relative to the whole row. Any non-null position allows a hover marker, but
        // paintNormalKey also needs the mouse over the bar itself.
        val mousePosition: Point? = mainWidget.jComponent.getMousePosition(true)
        val mouseX: Int? = mousePosition?.let{ it.getX().toInt() }

        val left = 10
        val right = this.parameterBarWidth + left
        val centerY: Int = this.lineCenterY
        painter.setColor(ParameterItem.lineColor())
        painter.drawLine(left, centerY, right, centerY) // Horizontal Line
        painter.drawLine(left, centerY - 3, left, centerY + 3) // Left tick
        painter.drawLine(right, centerY - 3, right, centerY + 3) // Right tick


        // Highlight marker at the value reported by the palette for this parameter
        ctrl_Param.highlightedValue(parameter.guid)?.let{
            val highlightXPos = this.valueToXPos(it)
            this.drawCenteringImage(painter, image_ParamKeyHighlight, highlightXPos, centerY)
        }


        // Only NORMAL and MORPH_TARGET parameters draw keys and a thumb; other types show just the
        // line.
        when (parameter.getParamType()) {
            CParameterSource.Type.NORMAL -> {
                paintNormalKey(painter, centerY, mouseX, currentX)
            }

            CParameterSource.Type.MORPH_TARGET -> MorphTargetKeyIcons.paint(this, painter)

            else -> {
                // skip others
            }
        }
    }


    /**
     * Paints the NORMAL (regular) keyforms. MorphTarget parameters are handled in a separate branch of paint_exe
     */
    private fun paintNormalKey(painter: CPainter, centerY: Int, mouseX: Int?, currentX: Int) {
        // Rebuilt on every repaint and scans all model objects, so its cost grows with the model.
        // Later loops draw over earlier ones at the same x: candidate, then
        // extended-interpolation, then shared, then partial keys.
        val b = NormalKeyformSelection(
            ctrl_Param.model(),
            selectedObjects,
            parameter.guid
        )

        /* Model keys not shared by the selected objects */
        for (value in b.candidateKeys) {
            drawCenteringImage(painter, image_ParamKeyNot_Default, valueToXPos(value), centerY)
        }

        for (value in b.selectedKeys) {
            drawCenteringImage(painter, image_ParamKeyExInterpolation, valueToXPos(value), centerY)
        }

        for (value in b.sameKeys) {
            drawCenteringImage(painter, image_ParamKeyAnd_Default, valueToXPos(value), centerY)
        }

        for (value in b.otherKeys) {
            drawCenteringImage(painter, image_ParamKeyOr_Default, valueToXPos(value), centerY)
        }

        // The hover key is skipped when it lies within snapEpsilon of the current value, because
        // the thumb is drawn there. Example: current 10, epsilon 0.5 and nearest key 10.3 give no
        // hover marker.
        if (mouseX != null) {
            val nearestKeyValue = getNearestKeyValue(getMouseCurrentValue(), latestIsShiftDown)
            nearestKeyValue?.let {
                val snapEpsilon = parameter.snapEpsilon
                val parameterInRange =
                    param_currentValue - snapEpsilon <= it && it <= param_currentValue + snapEpsilon
                if (!parameterInRange) {
                    val hoverImage = when (b.classify(it)) {
                        NormalKeyformSelection.SelectionState.Same -> image_ParamKeyAnd_Hover
                        NormalKeyformSelection.SelectionState.NotSame-> image_ParamKeyOr_Hover
                        NormalKeyformSelection.SelectionState.UnSelected -> image_ParamKeyNot_Hover
                    }
                    drawCenteringImage(painter, hoverImage, valueToXPos(it), centerY)
                }
            }
        }

        // With no model keys at all, the empty thumb is drawn. Otherwise the thumb style comes
        // from classify on the current value, which matches only a key exactly equal to it.
        if (b.hasAllKeys) {
            val selectedImage = when (b.classify(param_currentValue)) {
                NormalKeyformSelection.SelectionState.Same -> image_ParamKeyAnd_Selected
                NormalKeyformSelection.SelectionState.NotSame-> image_ParamKeyOr_Selected
                NormalKeyformSelection.SelectionState.UnSelected -> {
                    if (parameter.isRepeat) {
                        image_ParamThumbRepeat
                    } else {
                        image_ParamThumbNormal
                    }
                }
            }
            drawCenteringImage(painter, selectedImage, currentX, centerY)
        } else {
            drawCenteringImage(painter, image_ParamThumbEmpty, currentX, centerY)
        }
    }

    /**
     * Maps a value to an x pixel on the bar. Example: min -30, max 30 and bar width 120 give value
     * 15 → (45*120/60) + 10 = 100. toInt truncates toward zero.
     */
    fun valueToXPos(value: Float): Int {
        var f = parameter.maxValue - parameter.minValue
        if (f == 0f) {
            f = 1f
        }
        val parameterBarWidth = this.parameterBarWidth
        val minValue = parameter.minValue
        return ((value - minValue) * parameterBarWidth / f).toInt() + 10
    }

    override fun isTarget(guid: CParameterGroupEntryGuid): Boolean {
        return this.parameter.guid == guid
    }

    /**
     * Compares the entry with this row's parameter using equals.
     */
    override fun isTarget(entry: ICParameterGroupEntry): Boolean {
        return this.parameter == entry
    }

    override fun toString(): String {
        return "SingleRangeBox[" + parameter.getName() + "]"
    }

    /**
     * The right-click variant never shows a popup. The popup's x is the value field's right edge
     * when there is room to the right of the row on its screen, otherwise popupWidth left of the
     * row; y is 5 px above the value field. getLocationOnScreen needs the row to be showing.
     */
    override fun showOperatePopup() {
        if(rightClickMenu){
            return
        }
        val actions = ParameterPopupManager.ParameterActions(
            parameterGuid = parameter.guid,
            onEditExtendedInterpolation = { k ->
                ExtendedInterpolationActions.editExtendedInterpolation(
                    k.removeButton,
                    parameter.guid,
                    parameter.paramType,
                    this.selectedObjects
                )
            },
            onAddKeyForm = { addKeyForm() },
            onRemoveKeyForm = { removeKeyForm() },
            onApplyExtendedInterpolation = {
                val currentViewContext: CEViewContext? = ctrl_Param.completePack().getCurrentViewContext()
                if (currentViewContext != null) {
                    ExtendedInterpolationActions.applyExtendedInterpolation(
                        parameter.guid,
                        parameter.paramType,
                        this.selectedObjects,
                        currentViewContext
                    )
                }
            },
            onToggleVisibility = {
                val parameterStateChanged = this.parameterUtils.toggleVisibility(this.parameter)
                if (parameterStateChanged) {
                    this.setSelectParameter()
                }
            },
            onIsolateParameter = {
                this.parameterUtils.isolateParameter(this.parameter, this.selectedObjects)
            },
            onClearGroupFilter = {
                this.parameterUtils.clearGroupFilter(this.parameter, this.selectedObjects)
            },
            onToggleCombined = {
                this.parameterUtils.toggleCombined(this.parameter, this.selectedObjects)
            }
        )

        val graphicsConfiguration: GraphicsConfiguration? = hbox.jComponent.getGraphicsConfiguration()
        val n: Int? = graphicsConfiguration?.let{it.getBounds().x + it.getBounds().width}
        val n3 = hbox.jComponent.locationOnScreen.x + hbox.jComponent.getWidth()


        /* If we're out of space on the right side, shift the menu to be at the left edge of the palette */
        val i2: Int = if (ParameterPopupManager.hasRoomToRight(n, n3)) {
            this.sliderFloat.getLocationOnScreen()!!.x + this.sliderFloat.getWidth()
        } else {
            this.hbox.getLocationOnScreen()!!.x - ParameterPopupManager.popupWidth
        }
        val i4: Int = this.sliderFloat.getLocationOnScreen()!!.y - 5
        ParameterPopupManager.showPrimary(actions, i2, i4)
    }

    /** The name label width of the right-click variant: what the row leaves beside the bar and the value field, at least the normal 94 px. */
    private fun getParameterLabelWidthForRightClick(rowWidth: Int): Int =
        maxOf(94, rowWidth - sliderWidth - ctrl_Param.sliderFieldWidth())

    /**
     * Acts on the param palette's keyformTarget, not directly on this row's parameter.
     */
    private fun addKeyForm() {
        ParamKeyFormActions.execute(
            ActionIds.Keyform.addKeyForm(),
            ctrl_Param.model(),
            ctrl_Param.completePack().mainFrameCtrl.getPaletteCtrl_param().keyformTarget()
        )
    }

    /**
     * Acts on the same keyformTarget as addKeyForm.
     */
    private fun removeKeyForm() {
        ParamKeyFormActions.execute(
            ActionIds.Keyform.removeKeyForm(),
            ctrl_Param.model(),
            ctrl_Param.completePack().mainFrameCtrl.getPaletteCtrl_param().keyformTarget()
        )
    }

    /**
     * The images load once for the class and all rows share them.
     */
    companion object {
        internal var image_ParamThumbEmpty = HiDPIUtils.createMultiResImage(ResolutionImageSet("image/parameter/ParamThumbEmpty.png"))
        internal var image_ParamThumbNormal = HiDPIUtils.createMultiResImage(ResolutionImageSet("image/parameter/ParamThumbNormal.png"))
        internal var image_ParamThumbRepeat = HiDPIUtils.createMultiResImage(ResolutionImageSet("image/parameter/ParamThumbRepeat.png"))

        private var image_ParamKeyNot_Default = HiDPIUtils.createMultiResImage(ResolutionImageSet("image/parameter/ParamKeyNot_Default.png"))
        private var image_ParamKeyNot_Hover = HiDPIUtils.createMultiResImage(ResolutionImageSet("image/parameter/ParamKeyNot_Hover.png"))

        private var image_ParamKeyOr_Default = HiDPIUtils.createMultiResImage(ResolutionImageSet("image/parameter/ParamKeyOr_Default.png"))
        private var image_ParamKeyOr_Hover = HiDPIUtils.createMultiResImage(ResolutionImageSet("image/parameter/ParamKeyOr_Hover.png"))
        private var image_ParamKeyOr_Selected = HiDPIUtils.createMultiResImage(ResolutionImageSet("image/parameter/ParamKeyOr_Selected.png"))

        private var image_ParamKeyAnd_Default = HiDPIUtils.createMultiResImage(ResolutionImageSet("image/parameter/ParamKeyAnd_Default.png"))
        private var image_ParamKeyAnd_Hover = HiDPIUtils.createMultiResImage(ResolutionImageSet("image/parameter/ParamKeyAnd_Hover.png"))
        private var image_ParamKeyAnd_Selected = HiDPIUtils.createMultiResImage(ResolutionImageSet("image/parameter/ParamKeyAnd_Selected.png"))

        internal var image_ParamKeyExInterpolation = HiDPIUtils.createMultiResImage(ResolutionImageSet("image/parameter/ParamKeyExInterpolation.png"))

        private var image_ParamKeyHighlight = HiDPIUtils.createMultiResImage(ResolutionImageSet("image/parameter/ParamKeyHighlight.png"))

        private var image_ParamKeyNotLine_Default = HiDPIUtils.createMultiResImage(ResolutionImageSet("image/parameter/ParamKeyNotLine_Default.png"))
        private var image_ParamKeyNotLine_Hover = HiDPIUtils.createMultiResImage(ResolutionImageSet("image/parameter/ParamKeyNotLine_Hover.png"))


        /**
         * init calls the abstract loaders from the base constructor, before any subclass property
         * is initialised. Overrides may therefore fill only the lists declared here and must not
         * read their own fields.
         */
        abstract class KeyformSelection(
                model: CModel,
                selectedObjects: List<ACParameterControllableSource>?,
                targetId: CParameterGuid
        ) {
            // Model keys that are distinct in first-seen order.
            val allKeys: CArrayList<Float> = CArrayList()
            // Keys from the selected objects' extended keyform grids.
            val selectedKeys: CArrayList<Float> = CArrayList()
            // Keys that every selected object's binding contains.
            val sameKeys: CArrayList<Float> = CArrayList()
            // Keys of the selected objects that fail the shared test.
            val otherKeys: CArrayList<Float> = CArrayList()

            abstract fun getType(): CParameterSource.Type

            protected abstract fun loadModelKeys(model: CModel, targetId: CParameterGuid)
            protected abstract fun loadSelectedKeys(
                    selectedObjects: List<ACParameterControllableSource>?,
                    targetId: CParameterGuid
            )

            /**
             * Model keys that are in neither [sameKeys] nor [otherKeys].
             */
            val candidateKeys by lazy {
                allKeys.filter { !sameKeys.contains(it) && !otherKeys.contains(it) }
            }

            init {
                loadModelKeys(model, targetId)
                loadSelectedKeys(selectedObjects, targetId)
            }

            // False when no model object binds this parameter; paintNormalKey then draws the empty
            // thumb.
            val hasAllKeys: Boolean get () = allKeys.isNotEmpty()
            val hasSameOrOtherKeys: Boolean get() = sameKeys.isNotEmpty() || otherKeys.isNotEmpty()
        }

        class NormalKeyformSelection (
            model: CModel,
            selectedObjects: List<ACParameterControllableSource>?,
            targetId: CParameterGuid
        ) : KeyformSelection(model, selectedObjects, targetId) {
            /**
             * Same and NotSame match sameKeys and otherKeys; UnSelected covers every other value.
             */
            enum class SelectionState { Same, NotSame, UnSelected }

            private val type = CParameterSource.Type.NORMAL

            override fun getType(): CParameterSource.Type = type

            /**
             * Collects the keys of every model object's binding for targetId, without duplicates.
             */
            override fun loadModelKeys(model: CModel, targetId: CParameterGuid) {
                val bindings = model.allObjects
                    .flatMap { obj -> obj.source.keyformGridSource.keyformBindings.filter { it.parameterGuid == targetId } }

                for (binding in bindings) {
                    for (keyformGridKey in binding.keys) {
                        allKeys.addIfNotExists(keyformGridKey)
                    }
                }
            }

            /**
             * A null selection leaves all three selection lists empty. The shared test needs one
             * binding per selected object, and each binding must contain the key. Example: with
             * two selected objects, A [0, 30] and B [0] give 0 as same and 30 as other. If only
             * one of the two has a binding, all its keys are other.
             */
            override fun loadSelectedKeys(selectedObjects: List<ACParameterControllableSource>?, targetId: CParameterGuid) {
                val selectedExInterpolationKeys = selectedObjects
                        ?.map { obj ->
                            obj.extendedKeyformGridSourceIfAvailable
                                    ?.keyformBindings
                                    ?.filter { it.parameterGuid == targetId }
                        }
                        ?.filterNotNull()
                        ?.flatten()

                selectedExInterpolationKeys?.map{
                    for (keyformGridKey in it.keys) {
                        selectedKeys.addIfNotExists(keyformGridKey)
                    }
                }


                val selectedNormalBindings = selectedObjects
                        ?.flatMap { obj -> obj.keyformGridSource.keyformBindings.filter { it.parameterGuid == targetId } }

                selectedNormalBindings?.map{
                    for (key in it.keys) {
                        val isAndCondition = selectedObjects != null
                                && selectedNormalBindings.size == selectedObjects.size
                                && selectedNormalBindings.all { it.keys.contains(key) }

                        if (isAndCondition) {
                            sameKeys.addIfNotExists(key)
                        } else {
                            otherKeys.addIfNotExists(key)
                        }
                    }
                }

            }

            /**
             * Uses exact float equality, so a value only near a key is UnSelected.
             */
            fun classify(f: Float): SelectionState {
                return when {
                    otherKeys.contains(f) -> SelectionState.NotSame
                    sameKeys.contains(f) -> SelectionState.Same
                    else -> SelectionState.UnSelected
                }
            }
        }
    }


}
