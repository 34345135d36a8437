/*
 * Shows two float attributes of a movie track in one timeline row and edits them together: in the
 * painted field, the horizontal position sets the first attribute and the vertical position sets
 * the second. The constructor copies both parameter ranges and keyform lists, registers the panel
 * in TimelineState and builds the widgets. Each repaint rebuilds paramFieldConverter, which the
 * mouse listeners then use to turn pixels into values, so a paint must come before any mouse
 * editing. Mouse, slider and snap edits go through the param_currentValue setters and are written
 * as keys at the current frame between undoBegin and undoEnd, while update() reads the values back
 * from the attributes when no edit is running. Selection lives in TimelineState sets, and the
 * matching edit row is found by this row's index in its container, which must line up with
 * parentRowEditPanel.childVBox.
 */
package com.telvifen.cubism.view.palette.timeline.insidePanel.attribute

import app.text.Messages
import com.telvifen.cubism.doc.animation.movie.effect.attr.CMvAttrF
import com.telvifen.cubism.doc.animation.movie.effect.attr.ICMvAttr
import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_Live2DModel_Source
import com.telvifen.cubism.doc.animation.movie.track.IOnParameterKeyformsHolder
import com.telvifen.cubism.doc.animation.movie.track.toParameterId
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.view.palette.parameter.ui.PaletteColors
import com.telvifen.cubism.view.palette.parameter.ui.ParameterDividerHost
import com.telvifen.cubism.view.palette.parameter.ui.ParameterIcons
import com.telvifen.cubism.view.palette.parameter.ui.ParameterSelectionListener
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineColors
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineUtils
import com.telvifen.cubism.view.palette.timeline.insidePanel.AParentRowEditPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.ARowEditPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.TimelineRowPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.foldable.ParamAttributeRowPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.foldable.CoordinateConverter
import com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.foldable.ParameterFolderRowPanel
import com.telvifen.graphics.HiDPIUtils
import com.telvifen.type.CColor
import com.telvifen.ui.FlatLaF.FlatLaFCommon
import com.telvifen.type.CInsets
import com.telvifen.type.CSize
import com.telvifen.type.toCPoint
import com.telvifen.ui.FlatLaF.ColorUtils
import com.telvifen.ui.FlatLaF.component.CFlatLaFAutoSwitchIcon
import com.telvifen.ui.PaintContext
import com.telvifen.ui.container.CFoldingPane
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CSpacer
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.container.layout.Priority
import com.telvifen.ui.control.CCustomPaintComponent
import com.telvifen.ui.control.CIconButton
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.control.CTwoStateIconButton
import com.telvifen.ui.menu.ContextMenu
import com.telvifen.ui.toWidget
import com.telvifen.util.KeyState
import com.telvifen.util.MathUtil
import com.telvifen.util.UUOption
import com.telvifen.util.UiThreads
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.BorderFactory
import javax.swing.SwingUtilities
import kotlin.math.floor

/**
 * Row for the pair attr (horizontal axis) and attrSec (vertical axis); both are assigned in init
 * before anything reads them. attrList and foldingPane are kept for the split button, which looks
 * up the attribute after attr in attrList. parentRowPanel supplies the visibility colour and the
 * folder whose freeze state is cleared on unfreeze. parameterSelectionListener is passed on to the
 * divider and to the rows built when splitting.
 */
class CombinedAttributeRowPanel(
        attr: CMvAttrF,
        attrSec: CMvAttrF,
        attrList: Array<ICMvAttr>,
        foldingPane: CFoldingPane,
        parentRowEditPanel: AParentRowEditPanel,
        parentRowPanel: TimelineRowPanel? = null,
        parameterSelectionListener: ParameterSelectionListener? = null
) : AAttributeRowPanel(),
        ParameterDividerHost {

    /**
     * Root container of the row; init ends by using its Swing component as this panel's
     * jComponent, and select, unSelect and the split button find the surrounding row wrapper
     * through its parent.
     */
    override val hbox: CHBox = CHBox()

    /**
     * Left strip holding the shy, freeze and split buttons; its background is the visibility
     * colour, refreshed in updateSelectedColor when that colour changes.
     */
    override val paramColorHbox: CHBox = CHBox()

    /**アトリビュート名のラベルを出すためのもの*/
    protected val attrNameLabel = CLabel()

    /**
     * Name label of attrSec, stacked under attrNameLabel; it selects the row and opens the menu in
     * the same way as the first label.
     */
    protected val attrNameLabelSec = CLabel()

    /**
     * Column holding both name labels; its width starts at 94 and is later set by
     * setNameLabelSize.
     */
    val nameLabelVbox = CVBox()

    /**
     * Column holding the two value sliders, slidableFloat above slidableFloatSec.
     */
    val slidableLabelVbox = CVBox()

    /**
     * Two-axis field that paints the keyforms and the current point through paint_exe and receives
     * both mouse listeners.
     */
    protected val paintComp = CCustomPaintComponent()

    /**マウスの現在位置*/
    protected  var mouseCurrentPosition: Int? = null

    /**
     * Hover y pixel in paintComp, paired with mouseCurrentPosition; both are set in mouseMoved
     * only while the row is editable, and cleared on press and on exit so that no hover marker is
     * drawn.
     */
    protected  var mouseCurrentPositionSec: Int? = null

    /**
     * Lower bound of attr's parameter range, copied once in init from paramRangeMin; used for
     * clamping, repeat offsets, the slider bounds and the coordinate mapper.
     */
    protected var minValue = 0.0

    /**
     * Upper bound of attr's parameter range; together with minValue it also decides hasDecimal and
     * the slider's mouseDragScale.
     */
    protected  var maxValue = 0.0

    /**
     * Lower bound of attrSec's parameter range, the vertical counterpart of minValue.
     */
    protected  var minValueSec = 0.0

    /**
     * Upper bound of attrSec's parameter range; together with minValueSec it decides
     * hasDecimalSec.
     */
    protected  var maxValueSec = 0.0

    /**
     * 親のFoldingPane
     */
    protected  var foldingPane = foldingPane

    /**
     * 2つ目のアトリビュート
     */
    lateinit var attrSec: CMvAttrF

    /**
     * 同じフォルダのアトリビュート一覧
     */
    var attrList = attrList

    /** パラメータの現在の値（小数点有り） */
    protected var param_currentValue = 0.0
        /**
         * Assigning the same value returns early, so repeated writes from update() cause no slider
         * update and no canvas repaint; a real change copies the value into slidableFloat as a
         * Float and repaints the timeline canvas.
         */
        protected set(value) {
            if (field == value) {
                return
            }

            field = value

            slidableFloat.value = value.toFloat()

            //再描画する
            TimelineState.instance.timeline.canvas.repaint()
        }

    /**
     * Current value of attrSec, shown on the vertical axis; its setter behaves like that of
     * param_currentValue but drives slidableFloatSec.
     */
    protected var paramSec_currentValue = 0.0
        protected set(value) {
            if (field == value) {
                return
            }

            field = value

            slidableFloatSec.value = value.toFloat()

            //再描画する
            TimelineState.instance.timeline.canvas.repaint()
        }

    /** 小数点フラグ */
    protected val hasDecimal
        get() = maxValue - minValue <= 10

    /** 小数点フラグ */
    protected val hasDecimalSec
        get() = maxValueSec - minValueSec <= 10



    /** すべてのキーフォーム */
    protected var allKeyforms = listOf<Float>()

    /** すべてのキーフォーム */
    protected var allKeyformsSec = listOf<Float>()

    /** パラメータ変更中か */
    protected var isParamEditing = false


    /** アトリビュートパネルのマージン。実際のスライダー位置とはこれを考慮する必要がある */
    protected val paintMargin = CInsets(8, 15, 8, 10)

    /** パラメータの現在の繰り返しオフセットX（リピートタイプにおいてのみ意味がある） */
    protected var param_repeatOffsetX = 0.0

    /**
     * Repeat offset for attrSec, the vertical axis, computed in updateRepeatOffset; it is zero
     * unless attrSec repeats.
     */
    protected var param_repeatOffsetY = 0.0

    /** パラメータの値・座標コンバータ。マウス操作と描画が共有する */
    protected lateinit var paramFieldConverter: GraphCoordinateMapper


    /** モデル */
    protected val model: CModelSource
        get() = (attr.track as CMvTrack_Live2DModel_Source).model

    /** リピートするアトリビュートの場合、現在値が何周目にあるかのオフセットを求める */
    protected fun updateRepeatOffset() {
        // The offset is the start of the cycle holding the current value, so a pointer position
        // converted into the base range lands in that same cycle. Example: a range of -10..10
        // (width 20) and a current value of 35 give floor(45 / 20) * 20 = 40, so a converted 5
        // becomes 45. A current value of -15 gives floor(-0.25) * 20 = -20. An empty or inverted
        // range gives zero.
        val range = maxValue - minValue
        // The as? cast makes attr count as not repeating when it is not a CMvAttrF.
        val isRepeat = (attr as? CMvAttrF)?.isRepeat ?: false
        param_repeatOffsetX = if (range > 0.0 && isRepeat) {
            floor((param_currentValue - minValue) / range) * range
        } else {
            0.0
        }

        val rangeSec = maxValueSec - minValueSec
        // attrSec is typed CMvAttrF, so its repeat flag is read directly.
        val isRepeatSec = attrSec.isRepeat
        param_repeatOffsetY = if (rangeSec > 0.0 && isRepeatSec) {
            floor((paramSec_currentValue - minValueSec) / rangeSec) * rangeSec
        } else {
            0.0
        }
    }

    /**
     * Mouse editing needs the track to be editable in its hierarchy and both attributes to be
     * editable. If any of these fails, the mouse handlers only clear hover state, and the renderer
     * is told that the field is disabled.
     */
    protected fun getIsEditable(): Boolean =
            attr.track.editableInHierarchy && attr.isEditable && attrSec.isEditable

    /**
     * Visibility colour taken from the parent folder's parameter group; when the parent row is not
     * a ParameterFolderRowPanel, null is passed to visibilityColor.
     */
    override val visibilityColorForUI: CColor
        get() {
            val panel = parentRowPanel as? ParameterFolderRowPanel
            val group = panel?.cParameterGroup
            return PaletteColors.ColorChoice.visibilityColor(group?.visibilityColorAlpha50)
        }

    /**
     * Shy state is read from attr only; every shy setter in this class writes the same value to
     * attrSec as well, so the two stay equal.
     */
    override fun isShyMode(): Boolean {
        return attr.isShyMode
    }

    /**
     * Writes the shy state to both attributes, then updates the button and TimelineState.shyRows
     * through the private setShyMode().
     */
    fun setShyMode(value: Boolean) {
        attr.isShyMode = value
        attrSec.isShyMode = value
        setShyMode()
    }

    /**
     * Returns early when the width is unchanged, so repeated calls do not revalidate the row.
     */
    override fun setNameLabelSize(width: Int) {
        if (nameLabelVbox.prefWidth == width) {
            return
        }
        nameLabelVbox.prefWidth = width
        hbox.revalidate()
    }


    /**ペイントコンポーネントのマウスリスナー*/
    private val paintCompMouseListener = object : MouseAdapter() {
        // A press starts a mouse edit: the left button sets both values from the pointer position,
        // the right button snaps to the nearest keyforms, and the middle button changes nothing.
        override fun mousePressed(e: MouseEvent?) {
            if (e == null) return

            // The hover marker is cleared so that only the edited point is drawn while the button
            // is held.
            mouseCurrentPosition = null
            mouseCurrentPositionSec = null

            // Set before the editability check, so update() stops pulling values from the
            // attributes while any button is down; mouseReleased clears it.
            isParamEditing = true

            // Offsets are computed from the values held before this press, so the conversions
            // below stay in the current repeat cycle.
            updateRepeatOffset()

            if (getIsEditable() && !SwingUtilities.isMiddleMouseButton(e)) {

                // Clicking an unselected row selects it alone, with the command and shift
                // modifiers ignored.
                if (!editRow.rowSelected)
                    setOnSingleClicked(false)

                // Opens the undo unit that mouseReleased closes with undoEnd; drags in between add
                // to the same unit.
                undoBegin(attr.track)


                /*
                 * 右クリックの場合は最寄りのキーフォームの値に合わせる
                 * */
                if (SwingUtilities.isRightMouseButton(e)) {
                    // findNearestPoint gives one index per axis into allKeyforms and
                    // allKeyformsSec, or -1 when it found none, and each axis is snapped on its
                    // own. The repeat offset keeps the snapped value in the current cycle.
                    val result = paramFieldConverter.findNearestPoint(e.x, e.y, allKeyforms, allKeyformsSec)
                    if (result.first != -1) {
                        allKeyforms.getOrNull(result.first)?.let {
                            param_currentValue = it.toDouble() + param_repeatOffsetX
                        }
                    }
                    if (result.second != -1) {
                        allKeyformsSec.getOrNull(result.second)?.let {
                            paramSec_currentValue = it.toDouble() + param_repeatOffsetY
                        }
                    }
                }

                /*
                 * 左クリックの場合はその点をスライダーの位置に設定する
                 * */
                else if (SwingUtilities.isLeftMouseButton(e)) {
                    // A left click maps x to attr and y to attrSec, and rounds each value to one
                    // decimal when its range spans at most 10, otherwise to zero decimals.
                    // Example: a range of 0..1 spans 1, so one decimal is kept; a range of -30..30
                    // spans 60, so none is kept.
                    param_currentValue =
                            paramFieldConverter.xToValue(e.x, (attr as? CMvAttrF)?.let { toParamRange(it) }) + param_repeatOffsetX
                    param_currentValue =
                            MathUtil.instance.round(param_currentValue, if (hasDecimal) 1 else 0)
                    paramSec_currentValue =
                            paramFieldConverter.yToValue(e.y, toParamRange(attrSec)) + param_repeatOffsetY
                    paramSec_currentValue =
                            MathUtil.instance.round(paramSec_currentValue, if (hasDecimalSec) 1 else 0)
                }

                // Only non-repeating attributes are clamped to their range; repeating ones may
                // leave it. The hard cast requires attr to be a CMvAttrF.
                if (!(attr as CMvAttrF).isRepeat) {
                    param_currentValue = param_currentValue.coerceIn(minValue, maxValue)
                }
                // The slider is set from the final, possibly clamped, value.
                slidableFloat.value = param_currentValue.toFloat()



                // attrSec is clamped in the same way, by its own repeat flag, and then its slider
                // is set.
                if (!attrSec.isRepeat) {
                    paramSec_currentValue = paramSec_currentValue.coerceIn(minValueSec, maxValueSec)
                }
                slidableFloatSec.value = paramSec_currentValue.toFloat()


                //現在時に値のキーを打つ
                putKeyValue(param_currentValue, false)

                // On press, only attr gets a key, written with isRelease false; attrSec is keyed
                // by the drag and release calls that follow. The key refresh then redraws the key
                // marks.
                TimelineUtils.instance.refreshKeys()

            }
        }

        // Release ends the mouse edit. The status text is cleared, the editing flag is cleared and
        // the repeat offsets are recomputed before the null check, so update() resumes even
        // without an event.
        override fun mouseReleased(e: MouseEvent?) {
            UUOption.instance.showStatus("", 0)

            isParamEditing = false

            updateRepeatOffset()

            if (e == null) return


            // Both attributes get their final key with isRelease true, then undoEnd closes the
            // unit opened in mousePressed; a middle-button release leaves the keys and the undo
            // state untouched.
            if (getIsEditable() && !SwingUtilities.isMiddleMouseButton(e)) {
                //現在時に値のキーを打つ
                putKeyValue(param_currentValue, true)
                putKeyValueSec(paramSec_currentValue, true)

                TimelineUtils.instance.refreshKeys()

                undoEnd()

                super.mouseReleased(e)
            }
        }

        // Leaving the field clears the hover point and repaints the row, even when the row is not
        // editable.
        override fun mouseExited(e: MouseEvent?) {
            if (e == null) return

            mouseCurrentPosition = null
            mouseCurrentPositionSec = null

            hbox.repaint()


            if (!getIsEditable()) return

            super.mouseExited(e)
        }

    }

    /**
     * ペイントコンポーネントのマウスモーションリスナー
     */
    private val paintCompMouseMotionListener = object : MouseAdapter() {
        // Dragging with the left button keeps moving the point; right and middle drags are
        // ignored, so a right press snaps only once.
        override fun mouseDragged(e: MouseEvent?) {
            if (e == null) return

            if (SwingUtilities.isMiddleMouseButton(e) ||
                    SwingUtilities.isRightMouseButton(e) ||
                    !getIsEditable()) {
                return
            }

            // The status hint is shown only when AAttributeRowPanel allows it; mouseReleased
            // clears it.
            if (AAttributeRowPanel.showsDragHint()) {
                UUOption.instance.showStatus(AAttributeRowPanel.dragHintText(), AAttributeRowPanel.dragHintLevel())
            }


            //シフト押下中は丸める桁数を増やす
            val dragScale =
                    if (e.isShiftDown && AAttributeRowPanel.showsDragHint()) {
                        2
                    } else {
                        0
                    }

            //丸める桁数
            val precision = if (hasDecimal) 1 else 0

            // The rounding digits are the range-based precision plus two when Shift is held and
            // the hint is enabled. Example: a range of 0..1 rounds to 1 decimal, or 3 with Shift;
            // a range of -30..30 rounds to 0 decimals, or 2 with Shift. The repeat offsets are not
            // recomputed here, so the whole drag stays relative to the cycle found on press.
            paramCurrentValueFromX(e.x)
            param_currentValue =
                    attr.reformatDigits(MathUtil.instance.round(param_currentValue, precision + dragScale))

            // Clamped only when attr does not repeat.
            if (!(attr as CMvAttrF).isRepeat) {
                //有効範囲に直す
                param_currentValue = param_currentValue.coerceIn(minValue, maxValue)
            }

                    // The y value uses attrSec.reformatDigits and a precision taken from the
                    // second attribute's own range.
                    paramSec_currentValue =
                            paramFieldConverter.yToValue(e.y, toParamRange(attrSec)) + param_repeatOffsetY
                    paramSec_currentValue =
                            attrSec.reformatDigits(MathUtil.instance.round(paramSec_currentValue, (if (hasDecimalSec) 1 else 0) + dragScale))

                    // attrSec is clamped by its own repeat flag and range.
                    if (!attrSec.isRepeat) {
                        //有効範囲に直す
                        paramSec_currentValue = paramSec_currentValue.coerceIn(minValueSec, maxValueSec)
                    }

                // Both sliders show the rounded and clamped values before the keys are written.
                slidableFloat.value = param_currentValue.toFloat()


                slidableFloatSec.value = paramSec_currentValue.toFloat()


            //アトリビュートに今の時間とラインの値を設定する
            putKeyValue(param_currentValue, false)

            //アトリビュートに今の時間とラインの値を設定する
            putKeyValueSec(paramSec_currentValue, false)

                // Both keys are written with isRelease false during the drag; the release handler
                // then writes them with isRelease true.
                TimelineUtils.instance.refreshKeys()


            super.mouseDragged(e)
        }

        // Converts x into attr's value plus the current repeat offset; when attr is not a
        // CMvAttrF, the range argument is null.
        private fun paramCurrentValueFromX(x: Int) {
            param_currentValue =
                    paramFieldConverter.xToValue(x, (attr as? CMvAttrF)?.let { toParamRange(it) }) + param_repeatOffsetX
        }


        // Hover is tracked only on editable rows; the whole row repaints so that the field can
        // draw the hover marker.
        override fun mouseMoved(e: MouseEvent?) {

            if (e == null) return

            if (!getIsEditable()) return

                mouseCurrentPosition = e.x
                mouseCurrentPositionSec = e.y
                hbox.repaint()


            super.mouseMoved(e)
        }
    }

    /**
     * Returns the same listener instance that initGui attaches to paintComp.
     */
    fun getPaintCompMouseListener(): MouseAdapter {
        return paintCompMouseListener
    }

    /**
     * Returns the same motion listener instance that initGui attaches to paintComp.
     */
    fun getPaintCompMouseMotionListener(): MouseAdapter {
        return paintCompMouseMotionListener
    }

    /**
     * Order matters here. Both attributes and both ranges must be set before initGui, which reads
     * them for the slider bounds and drag scale, and jComponent is taken only after hbox is built.
     */
    init {
        this.attr = attr
        this.attrSec = attrSec
        this.parentRowEditPanel = parentRowEditPanel
        this.parentRowPanel = parentRowPanel
        minValue = attr.paramRangeMin.toDouble()
        maxValue = attr.paramRangeMax.toDouble()
        minValueSec = attrSec.paramRangeMin.toDouble()
        maxValueSec = attrSec.paramRangeMax.toDouble()
        // Keyforms are read once, here, and only when the track implements
        // IOnParameterKeyformsHolder; otherwise both lists stay empty.
        val holder = attr.track as? IOnParameterKeyformsHolder
        allKeyforms = holder?.getKeyforms(toParameterId(attr.id)) ?: emptyList()
        allKeyformsSec = holder?.getKeyforms(toParameterId(attrSec.id)) ?: emptyList()
        // Registers the panel in attributeRowPanels; the split button removes it again.
        TimelineState.instance.attributeRowPanels.add(this)
        initGui(parameterSelectionListener)
        jComponent = hbox.jComponent
    }

    //シャイボタンの状態を反映する
    private fun setShyMode() {

        // Removing first means the add below does not list editRow a second time when it was
        // already in shyRows.
        TimelineState.instance.shyRows.remove(editRow)
        if (attr.isShyMode) {
            TimelineState.instance.shyRows.add(editRow)
            shyButton.state = CTwoStateIconButton.State.instance.on()
        } else
            shyButton.state = CTwoStateIconButton.State.instance.off()
    }


    /**
     * Builds the row from left to right: the button strip, the name labels, the divider, the
     * slider column, then the field, which takes the spare width.
     */
    private fun initGui(parameterSelectionListener: ParameterSelectionListener?) {
        // Every repaint of paintComp goes through paint_exe, which also rebuilds the coordinate
        // mapper.
        paintComp.setOnRepaint { g ->
            paint_exe(g)
        }

        hbox.run {
            backgroundColor = PaletteColors.ColorChoice.panelBackground

            // The bottom border is chosen later on the UI thread, so an isLastInFolder value
            // assigned right after construction, as the split button does, is taken into account.
            UiThreads.instance.invokeLater {
                jComponent.border =
                    if (isLastInFolder) BorderFactory.createMatteBorder(0, 0, 1, 0, TimelineColors.instance.folderEndBorderColor.jColor)
                    else BorderFactory.createMatteBorder(0, 0, 1, 0, TimelineColors.instance.rowBorderColor)
            }

            // 64 pixels fit the two 32-pixel labels and the two 32-pixel sliders stacked in each
            // column.
            prefHeight = 64

            +paramColorHbox.apply {
                backgroundColor = visibilityColorForUI
                isOpaque = true
                prefHeight = 64

                +shyButton.apply {
                    toolTipText = Messages.instance.translate("CUB3-1150")
                    state =
                            if (attr.isShyMode) CTwoStateIconButton.State.instance.on() else CTwoStateIconButton.State.instance.off()
                    // Shy button: a press toggles both attributes. A primary drag records the new
                    // state in dragShyMode, shy buttons entered during the drag copy that state,
                    // and release clears it, so one drag sets the same state over many rows.
                    setOnMousePressed { e ->
                        if (e.isPrimaryButton) {
                            attr.isShyMode = !attr.isShyMode
                            attrSec.isShyMode = attr.isShyMode
                            setShyMode()
                        }
                    }

                    setOnMouseReleased {
                        TimelineState.instance.dragShyMode = null
                    }

                    setOnMouseEntered {
                        if (TimelineState.instance.dragShyMode != null) {
                            attr.isShyMode = TimelineState.instance.dragShyMode!!
                            attrSec.isShyMode = TimelineState.instance.dragShyMode!!
                            setShyMode()
                        }
                    }

                    setOnMouseDragged { e ->
                        if (e.isPrimaryButton) {
                            TimelineState.instance.dragShyMode = attr.isShyMode
                        }
                    }
                }

                +freezeButton.apply {
                    toolTipText = Messages.instance.translate("CUB3-3162")
                    state =
                            if (attr.isFreezeMode) CTwoStateIconButton.State.instance.on() else CTwoStateIconButton.State.instance.off()
                    // The freeze button uses the same press, drag, enter and release pattern as
                    // the shy button, through dragFreezeMode and setFreezeMode.
                    setOnMousePressed { e ->
                        if (e.isPrimaryButton) {
                            attr.isFreezeMode = !attr.isFreezeMode
                            attrSec.isFreezeMode = attr.isFreezeMode
                            setFreezeMode(this@CombinedAttributeRowPanel)
                        }
                    }

                    setOnMouseReleased {
                        TimelineState.instance.dragFreezeMode = null
                    }

                    setOnMouseEntered {
                        if (TimelineState.instance.dragFreezeMode != null) {
                            attr.isFreezeMode = TimelineState.instance.dragFreezeMode!!
                            attrSec.isFreezeMode = TimelineState.instance.dragFreezeMode!!
                            setFreezeMode(this@CombinedAttributeRowPanel)
                        }
                    }

                    setOnMouseDragged { e ->
                        if (e.isPrimaryButton) {
                            TimelineState.instance.dragFreezeMode = attr.isFreezeMode
                        }
                    }
                }

                //結合を解除して2行に分けるボタン
                +CIconButton().apply {


                    // Split button; the icon's on-colour follows the strip's current background.
                    icon = CFlatLaFAutoSwitchIcon().also { icon ->
                        icon.setIcons(ParameterIcons.instance.splitIcon, ParameterIcons.instance.splitIconDark)
                        icon.onColor = { paramColorHbox.backgroundColor }
                    }
                    toolTipText = Messages.instance.translate("CUB3-1151")
                    prefHeight = 64
                    jButton.isContentAreaFilled = false
                    addOnAction {
                        // The lower row is built from the element after attr in attrList, not from
                        // attrSec. If attr is last, or the next element is not a CMvAttrF, the
                        // button does nothing.
                        val attrIndex = attrList.indexOf(attr)
                        val lowerAttr = attrList.getOrNull(attrIndex + 1)

                        if (lowerAttr is CMvAttrF) {
                            // The row wrapper is hbox's parent, and container holds the wrappers.
                            // The same index locates the matching CombinedAttributeRowEditPanel in
                            // childVBox, so both lists must be in the same order; a missing parent
                            // or a different panel type at that index throws.
                            val container = hbox.parent?.parent
                            val index = container?.children?.indexOf(hbox.parent!!)
                            val firstPanel = (parentRowEditPanel.childVBox!!.children[index!!] as CombinedAttributeRowEditPanel)
                            val firstAttrPanel =
                                ParamAttributeRowPanel(
                                    attr as CMvAttrF, attrList, foldingPane, parentRowEditPanel, parentRowPanel, parameterSelectionListener
                                )

                            // The new rows take the combined row's two order numbers: orderNumber
                            // for attr and orderNumberSec for the lower attribute, so range
                            // selection keeps working.
                            val firstAttrEditPanel =
                                AttributeRowEditPanel(attr, firstAttrPanel).also {
                                    it.orderNumber = firstPanel.orderNumber
                                }
                            firstAttrPanel.editRow = firstAttrEditPanel

                            val secondAttrPanel =
                                ParamAttributeRowPanel(
                                    lowerAttr, attrList, foldingPane, parentRowEditPanel, parentRowPanel, parameterSelectionListener
                                )

                            val secondAttrEditPanel = AttributeRowEditPanel(lowerAttr, secondAttrPanel).also { it.orderNumber = firstPanel.orderNumberSec }
                            secondAttrPanel.editRow = secondAttrEditPanel

                            // The lower row inherits the folder-end flag, so the folder's closing
                            // border stays on the last row.
                            secondAttrPanel.isLastInFolder = this@CombinedAttributeRowPanel.isLastInFolder

                            // The old edit panel and row wrapper are removed first, so that the
                            // new ones can be inserted at the freed index.
                            parentRowEditPanel.childVBox!!.remove(firstPanel)

                            val parentHBox = hbox.parent!!

                            container!!.remove(parentHBox)

                            // The lower row's wrapper is inserted at index first; the upper row,
                            // inserted at the same index afterwards, pushes it down, so attr ends
                            // up above.
                            CHBox().apply {
                                backgroundColor = TimelineColors.instance.rowBackground
                                +CSpacer().apply {
                                    isOpaque = false
                                    prefSize = CSize(16, 16)
                                }

                                secondAttrPanel.editRow = secondAttrEditPanel

                                // Both sliders of the new row are editable only when its track is
                                // editable in its hierarchy.
                                secondAttrPanel.slidableFloat.isEditable =
                                        secondAttrPanel.attr.track.editableInHierarchy

                                secondAttrPanel.slidableFloatSec.isEditable =
                                        secondAttrPanel.attr.track.editableInHierarchy
                                setHgrow(secondAttrPanel, Priority.ALWAYS)
                                +secondAttrPanel

                                container.add(this, index)

                            }

                            // Wrapper for the upper row, with the same 16-pixel spacer as the
                            // lower one.
                            CHBox().apply {
                                backgroundColor = PaletteColors.ColorChoice.panelBackground
                                +CSpacer().apply {
                                    isOpaque = false
                                    prefSize = CSize(16, 16)
                                }

                                firstAttrPanel.editRow = firstAttrEditPanel

                                firstAttrPanel.slidableFloat.isEditable =
                                        firstAttrPanel.attr.track.editableInHierarchy

                                firstAttrPanel.slidableFloatSec.isEditable =
                                        firstAttrPanel.attr.track.editableInHierarchy
                                setHgrow(firstAttrPanel, Priority.ALWAYS)
                                +firstAttrPanel

                                container.add(this, index)
                            }
                            foldingPane.revalidate()

                            // The edit panels use the same insert-at-index order as the wrappers,
                            // so they end up in the same order as the rows.
                            parentRowEditPanel.childVBox!!.add(secondAttrEditPanel, index)


                            parentRowEditPanel.childVBox!!.add(firstAttrEditPanel, index)

                            //再描画する
                            parentRowEditPanel.foldingPane.revalidate()
                            //登録を外す
                            TimelineState.instance.attributeRowPanels.remove(this@CombinedAttributeRowPanel)
                            // With this panel unregistered, the panels and rows are rebuilt, then
                            // the timeline refreshes without another row update.
                            TimelineUtils.instance.rebuildPanels()
                            TimelineState.instance.timeline.rebuildRows()


                            TimelineState.instance.refresh(updateRows = false)
                        }
                    }
                }
            }

            //アトリビュートの名前
            +nameLabelVbox.apply {
                isOpaque = false
                // Starting width of the name column; setNameLabelSize replaces it.
                prefWidth = 94
                minWidth = 40
                +attrNameLabel.apply {
                    text = attr.name
                    toolTipText = attr.name
                    prefHeight = 32
                    // A middle press is ignored, a right press offers the context menu, and any
                    // other press selects the row.
                    setOnMousePressed { e ->
                        if (SwingUtilities.isMiddleMouseButton(e.mouseEvent)) return@setOnMousePressed

                        if (SwingUtilities.isRightMouseButton(e.mouseEvent)) {

                            showPopupMenu(e.mouseEvent)
                            return@setOnMousePressed
                        }

                        setOnSingleClicked()
                    }

                    // Release also calls showPopupMenu because AWT reports the popup trigger on
                    // press on some platforms and on release on others; showPopupMenu ignores
                    // events that are not triggers.
                    setOnMouseReleased {
                        showPopupMenu(it.mouseEvent)
                    }
                }
                +attrNameLabelSec.apply {
                    // The second label behaves like the first; clicking either one selects the
                    // combined row.
                    text = attrSec.name
                    toolTipText = attrSec.name
                    prefHeight = 32
                    setOnMousePressed { e ->
                        if (SwingUtilities.isMiddleMouseButton(e.mouseEvent)) return@setOnMousePressed

                        if (SwingUtilities.isRightMouseButton(e.mouseEvent)) {

                            showPopupMenu(e.mouseEvent)
                            return@setOnMousePressed
                        }

                        setOnSingleClicked()
                    }

                    setOnMouseReleased {
                        showPopupMenu(it.mouseEvent)
                    }
                }
            }
            +ParameterDividerHost.instance.factory(hbox, parameterSelectionListener)

            +slidableLabelVbox.apply {
                // The slider column is 42 pixels wide.
                isOpaque = false
                prefWidth = 42
                +slidableFloat.apply {
                    // The value label gets the visibility colour and a custom UI; select, unSelect
                    // and updateSelectedColor later replace its background.
                    jSlidableFieldFloat.valueLabel.run {
                        background = visibilityColorForUI.jColor
                        border = null
                        setUI(ValueLabelUI())
                    }

                    // The slider's drag scale is a thousandth of the range, for example 0.001 for
                    // 0..1 and 0.06 for -30..30.
                    mouseDragScale = ((maxValue - minValue) / 1000).toFloat()
                    prefHeight = 32
                    keta = 1
                    textKeta = 2

                    // A repeating attribute gets an unbounded slider so that its value can run
                    // through several cycles; otherwise the slider is limited to the parameter
                    // range.
                    min = (attr as CMvAttrF).let { attr ->
                        if (attr.isRepeat) {
                            -Float.MAX_VALUE
                        } else {
                            minValue.toFloat()
                        }
                    }

                    max = (attr as CMvAttrF).let { attr ->
                        if (attr.isRepeat) {
                            Float.MAX_VALUE
                        } else {
                            maxValue.toFloat()
                        }
                    }

                    //スライド中か。スライド開始時にundoを開始し、終了時に閉じる
                    var refChanged = false

                    // Undo bracketing: the first event of a slide begins an undo unit, and
                    // refChanged remembers whether the slider is still changing. The event that
                    // ends the slide writes the key with isRelease true and closes the unit. A
                    // single event that is not changing, such as typed input, begins, keys and
                    // ends in one call.
                    setOnChanged { event ->

                        if (!editRow.rowSelected) setOnSingleClicked()

                        if (refChanged.not()) {
                            undoBegin(attr.track)
                        }

                        refChanged = event.state.isChanging

                        // This slider writes only attr; attrSec is handled by the second slider.
                        param_currentValue = MathUtil.instance.round(event.newValue.toDouble())

                        //アトリビュートに今の時間とラインの値を設定する
                        putKeyValue(param_currentValue, refChanged.not())

                        TimelineUtils.instance.refreshKeys()

                        if (refChanged.not()) {
                            undoEnd()
                        }
                    }
                }

                +slidableFloatSec.apply {
                    // Second slider, set up like the first but from attrSec's range and repeat
                    // flag.
                    jSlidableFieldFloat.valueLabel.run {
                        background = visibilityColorForUI.jColor
                        border = null
                        setUI(ValueLabelUI())
                    }

                    // Drag scale for attrSec, a thousandth of its range.
                    mouseDragScale = ((maxValueSec - minValueSec) / 1000).toFloat()
                    prefHeight = 32
                    keta = 1
                    textKeta = 2

                    min = attrSec.let { attrSec ->
                        if (attrSec.isRepeat) {
                            -Float.MAX_VALUE
                        } else {
                            minValueSec.toFloat()
                        }
                    }

                    max = attrSec.let { attrSec ->
                        if (attrSec.isRepeat) {
                            Float.MAX_VALUE
                        } else {
                            maxValueSec.toFloat()
                        }
                    }

                    //スライド中か。スライド開始時にundoを開始し、終了時に閉じる
                    var refChanged = false

                    // Same undo bracketing as the first slider, with keys written through
                    // putKeyValueSec; the undo unit is opened on attr's track.
                    setOnChanged { event ->

                        if (!editRow.rowSelected) setOnSingleClicked()

                        if (refChanged.not()) {
                            undoBegin(attr.track)
                        }

                        refChanged = event.state.isChanging

                        paramSec_currentValue = MathUtil.instance.round(event.newValue.toDouble())

                        //アトリビュートに今の時間とラインの値を設定する
                        putKeyValueSec(paramSec_currentValue, refChanged.not())

                        TimelineUtils.instance.refreshKeys()

                        if (refChanged.not()) {
                            undoEnd()
                        }
                    }
                }
            }

            +paintComp.apply {
                // Preferred size only; the hgrow set below lets the field take all the spare width
                // of the row.
                prefSize = CSize(50, 64)

                // These listeners need paramFieldConverter, which exists only after the first
                // paint.
                jComponent.addMouseListener(paintCompMouseListener)
                jComponent.addMouseMotionListener(paintCompMouseMotionListener)
            }
        }
        hbox.setHgrow(paintComp, Priority.ALWAYS)
    }

    /**paintComp.onRepaintに紐付けるための描画関数。
     */
    private fun paint_exe(g: PaintContext) {
        //トランスフォームを設定する
        HiDPIUtils.instance.applyScale(g.graphics)



        // The mapper is rebuilt on every paint from the current size and margins, so the mouse
        // handlers convert with the geometry of the last paint. For each axis, the maximum is
        // passed before the minimum.
        paramFieldConverter = GraphCoordinateMapper(
            maxValue,
            minValue,
            maxValueSec,
            minValueSec,
            paintComp.width,
            paintComp.height,
            paintMargin.left,
            paintMargin.right,
            paintMargin.top,
            paintMargin.bottom
        )

        // Hard cast; attr must be a CMvAttrF here.
        val attr = attr as CMvAttrF
        val attrSec = attrSec

        // The renderer gets both keyform lists, both repeat flags and a disabled flag. The current
        // values pass through each attribute's getRepeatedValue before drawing, together with the
        // hover point.
        CombinedParamRenderer(
            g,

            CombinedParamState(
                    allKeyforms,
                    allKeyformsSec,
                    attr.isRepeat,
                    attrSec.isRepeat,
                    !getIsEditable()
            ),
            paramFieldConverter
        ).draw(
            attr.getRepeatedValue(param_currentValue),
            attrSec.getRepeatedValue(paramSec_currentValue),

            //カーソル位置
            CombinedMouseState(mouseCurrentPosition, mouseCurrentPositionSec)
        )
    }


    /**
     * Command with enableControlKeys toggles this row. Key 16 with an existing selection selects a
     * range. Otherwise the selection is cleared and this row is selected alone; without
     * enableControlKeys only this last branch runs.
     */
    override fun setOnSingleClicked(enableControlKeys: Boolean) {

        //現在のトラックを設定する
        TimelineUtils.instance.setCurrentTrack(attr.track)

        if (KeyState.instance.isPressed(KeyState.instance.commandKey) && enableControlKeys) {
            if (editRow.rowSelected) {
                unSelect()
            } else {
                select()
            }
        } else if (KeyState.instance.isPressed(16) && TimelineState.instance.selectedRowEditPanels.isNotEmpty() && enableControlKeys) {
            // The range runs from the smallest of the selected order numbers and this row's
            // orderNumber to the largest of them and this row's orderNumberSec, so both attributes
            // of this row are included. Example: selected rows 3 and 5 with this row at 8 and 9
            // select 3..9; selected row 12 selects 8..12. editRow must be a
            // CombinedAttributeRowEditPanel.
            val panels = TimelineState.instance.selectedRowEditPanels.filterIsInstance<ARowEditPanel>()
            val minNumber = panels.minByOrNull { it.orderNumber }!!.orderNumber
            val maxNumber = panels.maxByOrNull { it.orderNumber }!!.orderNumber
            val startNumber = if (minNumber <= editRow.orderNumber) minNumber else editRow.orderNumber
            val endNumber = (editRow as CombinedAttributeRowEditPanel).orderNumberSec.let { if (maxNumber >= it) maxNumber else it }

            TimelineUtils.instance.selectRange(startNumber, endNumber)
        } else {
            TimelineUtils.instance.clearSelection()
            select()
        }

        // The selection is passed on to the rest of the timeline only for clicks that honour the
        // modifier keys.
        if (enableControlKeys)  TimelineUtils.instance.updateSelection()

        //グラフエディタを更新する
        TimelineState.instance.timeline.graphEditor.updateGraphEditor()

        // Runs after the graph editor update, so the refresh sees the new selection.
        TimelineState.instance.refresh()
    }

    /**
     * 選択する
     */
    override fun select() {
        //選択リストに追加する
        TimelineState.instance.selectedAttrs.add(attr)
        // Both attributes enter selectedAttrs, attr first, so each one gets its own label colour
        // from its index.
        TimelineState.instance.selectedAttrs.add(attrSec)
        TimelineState.instance.selectedAttrRowPanels.add(this)
        // The unselected row colour is used as the base for the label colours.
        val lightBackGroundColor = AAttributeRowPanel.rowColor()

        hbox.backgroundColor = AAttributeRowPanel.selectedRowColor()
        nameLabelVbox.backgroundColor = AAttributeRowPanel.selectedRowColor()
        slidableLabelVbox.backgroundColor = AAttributeRowPanel.selectedRowColor()
        colorNames()
        /*
       * ラベルの色を設定する
       * */
        val labelColor =
                TimelineColors.instance.labelColor(
                 TimelineState.instance.selectedAttrs.indexOf(attr),
                 backgroundColor = lightBackGroundColor
                ).jColor

        val labelColorSec =
                TimelineColors.instance.labelColor(
                 TimelineState.instance.selectedAttrs.indexOf(attrSec),
                 backgroundColor = lightBackGroundColor
                ).jColor
        // The value label backgrounds blend the panel background with each label colour by
        // labelBlendRatio.
        slidableFloat.jSlidableFieldFloat.valueLabel.background =
            ColorUtils.instance.blend(
                    PaletteColors.ColorChoice.panelBackground.jColor,
                    labelColor,
                    AAttributeRowPanel.labelBlendRatio()
                )

        slidableFloatSec.jSlidableFieldFloat.valueLabel.background =
                ColorUtils.instance.blend(
                        PaletteColors.ColorChoice.panelBackground.jColor,
                        labelColorSec,
                        AAttributeRowPanel.labelBlendRatio()
                )

        //対応する編集行を取得する
        val index = hbox.parent?.parent?.children?.indexOf(hbox.parent!!)
        // The edit row is found by index, as in the split button; its selected flag is what
        // setOnSingleClicked and the slider handlers test.
        val row = parentRowEditPanel.childVBox!!.children[index!!]  as CombinedAttributeRowEditPanel
        TimelineState.instance.selectedRowEditPanels.add(row)

        //選択フラグを付ける
        row.rowSelected = true

    }

    /**
     * 選択を解除する
     */
    override fun unSelect() {
        // Reverses select: removes both attributes and this panel, restores the row colour on the
        // row, the columns and the value labels, and clears the edit row's flag.
        TimelineState.instance.selectedAttrs.remove(attr)
        TimelineState.instance.selectedAttrs.remove(attrSec)
        TimelineState.instance.selectedAttrRowPanels.remove(this)
        hbox.backgroundColor = AAttributeRowPanel.rowColor()
        nameLabelVbox.backgroundColor = AAttributeRowPanel.rowColor()
        slidableLabelVbox.backgroundColor = AAttributeRowPanel.rowColor()
        colorNames()
        /*
        * ラベルの色を設定する
        * */
        slidableFloat.jSlidableFieldFloat.valueLabel.background =
                AAttributeRowPanel.rowColor().jColor
        slidableFloatSec.jSlidableFieldFloat.valueLabel.background =
            AAttributeRowPanel.rowColor().jColor

        //対応する編集行を取得する
        val index = hbox.parent?.parent?.children?.indexOf(hbox.parent!!)
        val row = parentRowEditPanel.childVBox!!.children[index!!]  as CombinedAttributeRowEditPanel
        TimelineState.instance.selectedRowEditPanels.remove(row)
        //選択解除フラグを付ける
        row.rowSelected = false
    }

    /**
     * アトリビュート固有のアップデート処理
     */
    override fun update() {
        // マウスで値を編集している最中は値の更新を行わない。
        if (isParamEditing) {
            // A running mouse edit owns the values, so update() leaves them alone.
            return
        }

        // 再生中かつ追従フラグがtrueのときは値の更新を行わない。
        if (TimelineState.instance.timeline.isPlaying) {
            // During playback with follow enabled, values are not pulled.
            if (TimelineState.instance.followsPlayback) {
                return
            }
        }

        // Rows outside the drawing area, or not showing, are skipped.
        if (!isGUIInDrawArea()) {
            return
        }


        //表示しているもの以外は更新しない
        if (!isShowing) {
            return
        }

        val attr2 = attr as CMvAttrF
        // Values come from each attribute's valueData at the current frame, which must not be
        // null; through the setters, only real changes update the sliders and repaint.
        param_currentValue =
                MathUtil.instance.round(attr2.valueData!!.getDoubleValue(TimelineState.instance.currentFrame))
        paramSec_currentValue =
                MathUtil.instance.round(attrSec.valueData!!.getDoubleValue(TimelineState.instance.currentFrame))

        updateSelectedColor()
    }


    /**
     * アトリビュートが選択された場合・選択解除の場合に、アトリビュートの色彩を変化させる
     */
    override fun updateSelectedColor() {
        // The row counts as selected if either attribute is in selectedAttrs.
        val isSelectedRow = (TimelineState.instance.selectedAttrs.contains(attr) ||
                TimelineState.instance.selectedAttrs.contains(attrSec))

        //基本色をセットする
        val backGroundColor = AAttributeRowPanel.rowColor()
        var hboxColor = backGroundColor
        var labelColor = backGroundColor
        var labelColorSec = backGroundColor

        //選択中の場合は色を変化させる
        if (isSelectedRow) {
            hboxColor = AAttributeRowPanel.selectedRowColor()
            //カレントのラベルの色を取得する
            val currentColorIndex = TimelineState.instance.selectedAttrs.indexOf(attr)
            val currentColorIndex2 = TimelineState.instance.selectedAttrs.indexOf(attrSec)
            labelColor = TimelineColors.instance.labelColor(TimelineState.instance.selectedAttrs.indexOf(attr),
                    backgroundColor = backGroundColor)

            labelColorSec = TimelineColors.instance.labelColor(TimelineState.instance.selectedAttrs.indexOf(attrSec),
                    backgroundColor = backGroundColor)

            // When only one attribute gets a distinct label colour and the other's equals the row
            // background, the pair is given neighbouring colours: attr's index and index + 1, or
            // attrSec's index and index + 1. Example: attr at index 4, with attrSec's colour equal
            // to the background, gives attrSec the colour of index 5.
            when {
                labelColor != backGroundColor && labelColorSec == backGroundColor ->{
                    labelColorSec = TimelineColors.instance.labelColor( currentColorIndex + 1,
                            backgroundColor =  backGroundColor)
                }

                labelColor == backGroundColor && labelColorSec != backGroundColor  ->{
                    labelColor = TimelineColors.instance.labelColor( currentColorIndex2,
                            backgroundColor =  backGroundColor)

                    labelColorSec = TimelineColors.instance.labelColor( currentColorIndex2 + 1,
                            backgroundColor =  backGroundColor)
                }
            }




        }

        // Background writes are guarded, so unchanged colours cause no repaint.
        if (hbox.backgroundColor != hboxColor) {
            hbox.backgroundColor = hboxColor
        }
        colorNames()

        if (paramColorHbox.backgroundColor != visibilityColorForUI ) {
            paramColorHbox.backgroundColor = visibilityColorForUI
        }

        // Value labels are recoloured only while their slider is attached; selected rows get the
        // blended colour, others the plain row colour.
        if (slidableFloat.parent != null) {
            slidableFloat.jSlidableFieldFloat.valueLabel.let { labelPane ->
                if (labelPane.background != labelColor.jColor) {
                    labelPane.background =
                            if (isSelectedRow)
                                ColorUtils.instance.blend(
                                        PaletteColors.ColorChoice.panelBackground.jColor,
                                        labelColor.jColor,
                                    AAttributeRowPanel.labelBlendRatio()
                                )
                            else labelColor.jColor
                }
            }
        }

        if (slidableFloatSec.parent != null) {
            slidableFloatSec.jSlidableFieldFloat.valueLabel.let { labelPane ->
                if (labelPane.background != labelColorSec.jColor) {
                    labelPane.background =
                            if (isSelectedRow) ColorUtils.instance.blend(
                                    PaletteColors.ColorChoice.panelBackground.jColor,
                                    labelColorSec.jColor,
                                    AAttributeRowPanel.labelBlendRatio()
                            )
                            else labelColorSec.jColor
                }
            }
        }
    }

    /** The names take their colour from the row's background, so that they read in either theme. */
    private fun colorNames() {
        // Reads hbox's current background, so callers set that background before calling.
        val color = CColor(FlatLaFCommon.theme.foregroundFor(hbox.backgroundColor.jColor))
        attrNameLabel.textColor = color
        attrNameLabelSec.textColor = color
    }

    /**
     * Only popup-trigger events open the menu. TimelineUtils fills it using the panel's screen
     * position, and it opens at the event position inside the component that received the event.
     */
    private fun showPopupMenu(e: MouseEvent?) {
        if (e == null) return
        if (!e.isPopupTrigger) return
        ContextMenu().apply {
            val point = this@CombinedAttributeRowPanel.jComponent.locationOnScreen.toCPoint()
            TimelineUtils.instance.buildContextMenu(null, this, point)

            val sourceComponent = e.component
            val convertedComponent = sourceComponent.toWidget()
            show(convertedComponent, e.x, e.y)
        }
    }

    /** フリーズボタンの状態を反映し、解除時は親フォルダのフリーズも解除する */
    private  fun setFreezeMode(parameterRowPanel: CombinedAttributeRowPanel) {
        // Remove then add, as in setShyMode, so editRow is listed in frozenRows only while attr is
        // frozen.
        TimelineState.instance.frozenRows.remove(parameterRowPanel.editRow)

        if (parameterRowPanel.attr.isFreezeMode) {
            TimelineState.instance.frozenRows.add(parameterRowPanel.editRow)
            freezeButton.state = CTwoStateIconButton.State.instance.on()

        } else {
            // Unfreezing a parameter also unfreezes its parameter group, and turns off the folder
            // row's freeze button when the parent is a ParameterFolderRowPanel.
            freezeButton.state = CTwoStateIconButton.State.instance.off()
            //解除された場合はフォルダのFreezeも解除する
            parameterRowPanel.editRow.attr.paramGroup?.also { cParameterGroup ->
                if (cParameterGroup.isFreezeMode) {
                    cParameterGroup.isFreezeMode = false
                    val parameterFolderRowPanel =
                            (parameterRowPanel.editRow.attributeRowPanel.parentRowPanel as? ParameterFolderRowPanel)
                    parameterFolderRowPanel?.let {
                        it.freezeButton.state = CTwoStateIconButton.State.instance.off()
                    }
                }
            }
        }


        // Both sliders follow attr's isEditable after the change, then the timeline refreshes.
        slidableFloat.isEditable = parameterRowPanel.attr.isEditable

        slidableFloatSec.isEditable = parameterRowPanel.attr.isEditable

        TimelineState.instance.refresh()

    }

    /**
     * アトリビュートのmouseDragを検知したとき、アトリビュートのkeyにその時のtimelineのcurrentTimeとcurrentValueを設定する
     */
    protected fun  putKeyValueSec (currentValue:Double, isRelease: Boolean): Unit {

        // Does nothing unless editRow is a CombinedAttributeRowEditPanel; its draggingHandlerSec
        // is pointed at attrSec on every call before the key is written.
        val editPanel = (editRow   as? CombinedAttributeRowEditPanel ) ?: return

        //編集中のフレーム
        val currentTime =   TimelineState.instance.currentFrame

        val draggingHandlerSec = editPanel.draggingHandlerSec
        draggingHandlerSec.setTarget(attrSec)

        //キーを打ち込む
        draggingHandlerSec.drag(currentTime, attr.reformatDigits(currentValue), isRelease)

        // The value passes through attr.reformatDigits before the drag handler writes it at the
        // current frame with isRelease; then the graph editor selects attrSec's key at that frame
        // alone.
        TimelineState.instance.timeline.graphEditor.setSelectionSingle(attrSec, currentTime )
    }

    /**
     * Builds the range handed to the mapper's conversions from rangeMin and rangeMax, read fresh
     * on every call, unlike minValue and maxValue, which come from the paramRange values copied in
     * init.
     */
    private fun toParamRange(attr: CMvAttrF): CoordinateConverter.ParamRange {
        return (CoordinateConverter.ParamRange(attr.rangeMin,attr.rangeMax))
    }
}
