/*
 * Builds a foldable timeline row for a part attribute: a header with a shy toggle, an expand
 * button, a name label and a 0–100 slider, above a box of rows for the child parts found in the
 * model. The constructor registers the row in TimelineState and runs initGui, then hands the
 * folding pane's component to setJComponent. A child part with CPartSource children of its own
 * gets another PartAttributeRowPanel, so the tree recurses; any other child gets an
 * AttributeRowPanel. update pushes the attribute's value at the current time into the slider,
 * scaled by 100. Slider edits are written back through putKeyValue, scaled by 0.01 and wrapped in
 * an undo pair.
 */
package com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.foldable

import app.text.Messages
import com.telvifen.cubism.doc.animation.movie.effect.CMvEffect_Live2DPartsVisible
import com.telvifen.cubism.doc.animation.movie.effect.attr.CMvAttrF
import com.telvifen.cubism.doc.animation.movie.effect.attr.ICMvAttr
import com.telvifen.cubism.doc.animation.movie.effect.attr.value.ICValueSequence
import com.telvifen.cubism.doc.animation.movie.track.ICubismModelCarrierTrack
import com.telvifen.cubism.doc.model.parts.CPartSource
import com.telvifen.cubism.view.palette.parameter.ui.PaletteColors
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineColors
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineIcons
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineUtils
import com.telvifen.cubism.view.palette.timeline.insidePanel.AParentRowEditPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.ARowPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.ExpandableRowPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.AAttributeRowPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.AttributeRowPanel
import com.telvifen.type.CColor
import com.telvifen.type.CSize
import com.telvifen.ui.CWidget
import com.telvifen.ui.FlatLaF.FlatLaFCommon
import com.telvifen.ui.container.CFoldingPane
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CSpacer
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.container.layout.FillPolicy
import com.telvifen.ui.control.CIconButton
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.control.CTwoStateIconButton
import com.telvifen.util.GuiUtils
import com.telvifen.util.MathUtil

import javax.swing.BorderFactory
import javax.swing.SwingUtilities

class PartAttributeRowPanel(
    attr: ICMvAttr, parentRowEditPanel: AParentRowEditPanel, val attrList: Array<ICMvAttr>
) : AAttributeRowPanel(), ExpandableRowPanel {

    /**
     * 行要素でもあり自身の子申請でもあるある行要素をもつパネル
     */
    val foldingPane = CFoldingPane()

    /**
     * 展開ボタン
     */
    val expandButton = CIconButton(TimelineIcons.collapsedIcon())
    /**
     * ウィジェットがならぶ表示要素
     */
    override val hbox = CHBox()

    /**
     * 表示色を持つボタン欄
     */
    override val paramColorHbox = CHBox()

    val childVbox = CVBox()

    val attrNameLabel = CLabel()

    override val self: ARowPanel = this

    override val visibilityColorForUI: CColor
        get() = PaletteColors.rowColor()

    init {
        this.attr = attr
        this.parentRowEditPanel = parentRowEditPanel
        // The row is added to registeredRows before its GUI exists, and nothing here removes it.
        TimelineState.registeredRows.add(this)

        initGui()

        // Passing the folding pane's component makes both the header hbox and the child box part
        // of this row.
        setJComponent(foldingPane.jFoldingPanel)
    }

    fun isExpand(): Boolean {
        return foldingPane.isExpand
    }

    /**
     * Removing editRow first means repeated toggles never leave duplicate entries; it is re-added
     * only while the flag is set.
     */
    private fun setShyMode() {
        TimelineState.shyRows.remove(editRow)
        if (attr.isShyMode) {
            TimelineState.shyRows.add(editRow)
            shyButton.state = CTwoStateIconButton.State.on()
        } else {
            shyButton.state = CTwoStateIconButton.State.off()
        }
    }

    private fun initGui() {
        foldingPane.apply {
            hbox.apply {
                backgroundColor = PaletteColors.rowColor()
                jComponent.border = BorderFactory.createMatteBorder(0, 0, 1, 0, TimelineColors.themeOutline)
                prefHeight = 16

                paramColorHbox.apply {
                    backgroundColor = visibilityColorForUI
                    isOpaque = true
                    prefHeight = 16

                    shyButton.apply {
                        toolTipText = Messages["CUB3-1150"]
                        state =
                            if (attr.isShyMode) CTwoStateIconButton.State.on() else CTwoStateIconButton.State.off()

                        // A click on the shy button flips the attribute's flag and syncs shyRows
                        // and the button icon.
                        onMousePressed = onMousePressed@{ l ->
                            if (l.isClicked) {
                                attr.isShyMode = !attr.isShyMode
                                setShyMode()
                            }
                        }
                        // マウスを離したら
                        onMouseReleased = onMouseReleased@{
                            TimelineState.hoverShyMode = null
                        }
                        // マウスが触れたら
                        onMouseEntered = onMouseEntered@{
                            if (TimelineState.hoverShyMode != null) {
                                attr.isShyMode = TimelineState.hoverShyMode!!
                                setShyMode()
                            }
                        }
                        // The press handler has already flipped the flag, so dragging records the
                        // new value; for example, pressing on an off row turns it on, and rows
                        // crossed afterwards are also turned on.
                        onMouseDragged = onMouseDragged@{ l ->
                            if (l.isClicked) {
                                TimelineState.hoverShyMode = attr.isShyMode
                            }
                        }
                    }
                    +shyButton
                    expandButton.apply {
                        GuiUtils.wrapComponent(this, false)
                        jButton.isContentAreaFilled = false
                        addOnAction {
                            // Shift-click opens or closes this row and its nested rows together; a
                            // plain click changes only this row.
                            if (it.isShiftOnly) {
                                openExpandToChild(!foldingPane.isExpand, childVbox)
                            } else {
                                changeExpand(!foldingPane.isExpand)
                            }
                        }
                    }
                    +expandButton
                }
                +paramColorHbox

                attrNameLabel.apply {
                    text = attr.name
                    val name = attr.name
                    // The tooltip id drops the prefix by its length, which assumes the id starts
                    // with that prefix; substring throws if the id is shorter.
                    val id = attr.id.idString.substring(CMvEffect_Live2DPartsVisible.idPrefix().length)
                    toolTipText = "<html>${name}<br>${id}"
                    hbox.setHgrow(this, FillPolicy.ALWAYS)
                    // An unhandled double click acts like the expand button. A middle-button press
                    // is ignored, and any other press selects the row.
                    onMousePressed = onMousePressed@{ l ->
                        if (l.clickCount() == 2 && !l.isHandled) {
                            // 展開ボタンの動作をものまねする
                            expandButton.doClick()
                        } else {
                            // 中ボタンでは選択処理を行わない
                            if (SwingUtilities.isMiddleMouseButton(l.mouseEvent)) {
                                return@onMousePressed
                            }
                            setOnSingleClicked()
                        }
                    }
                }
                +attrNameLabel
                // The slider is bounded to 0–100 and shows percentages of a stored value in the
                // 0–1 range.
                slidableFloat.apply {
                    jSlidableFieldFloat.textField.background = FlatLaFCommon.theme.fieldBackground
                    jSlidableFieldFloat.textField.border = null
                    prefSize = CSize(50, 16)
                    keta = 0
                    min = 0f
                    max = 100f
                    // This flag is captured by the handler and lasts across change events, so it
                    // tracks one whole drag gesture.
                    var inSliding = false
                    onChanged = onChanged@{
                        if (!editRow.rowSelected) {
                            setOnSingleClicked(calledFromSlidableFloat = false)
                        }
                        // The undo group opens only on the first change of a gesture. If the
                        // phases arrive as dragging, dragging, released, the first call opens it,
                        // and the released call writes with the final flag true and closes it. A
                        // single typed value opens, writes and closes in one call.
                        if (!inSliding) {
                            undoBegin(attr.track)
                        }
                        inSliding = it.phase.isDragging
                        // A slider value of 75 is stored as 0.75.
                        putKeyValue(it.value * 0.01, !inSliding)
                        TimelineUtils.notifyValueChanged()
                        if (!inSliding) {
                            undoEnd()
                        }
                    }
                }
                +slidableFloat
                +CLabel().apply {
                    // A fixed 30-pixel label pads the end of the header.
                    prefWidth = 30
                }
            }
            top = hbox
        }

        foldingPane.child = childVbox.apply {
            // The track must be an ICubismModelCarrierTrack, and a part whose id equals this
            // attribute's id with the prefix removed must exist; otherwise the cast or the !!
            // throws.
            val allParts = (attr.track as ICubismModelCarrierTrack).modelSource.allParts
            val children = allParts.firstOrNull {
                attr.id.idString.replace(
                    CMvEffect_Live2DPartsVisible.idPrefix(), ""
                ) == it.id.idString
            }!!.children.filterIsInstance<CPartSource>()
            // Child parts that have no matching attribute in attrList are skipped and get no row.
            children.forEach { childPartSource: CPartSource ->
                attrList.firstOrNull {
                    it.id.idString.replace(
                        CMvEffect_Live2DPartsVisible.idPrefix(), ""
                    ) == childPartSource.id.idString
                }?.let { attr ->
                    allParts.firstOrNull {
                        attr.id.idString.replace(
                            CMvEffect_Live2DPartsVisible.idPrefix(), ""
                        ) == it.id.idString
                    }!!.children.filterIsInstance<CPartSource>().firstOrNull().let {
                        if (it == null) {
                            AttributeRowPanel(attr, parentRowEditPanel).also {
                                // Each child row sits behind a 16×16 spacer that indents it, and
                                // it records this panel as its parent row.
                                childVbox.add(CHBox().apply {
                                    backgroundColor = PaletteColors.rowColor()
                                    +CSpacer().apply {
                                        isOpaque = false
                                        prefSize = CSize(16, 16)
                                    }
                                    setHgrow(it, FillPolicy.ALWAYS)
                                    it.parentRowPanel = this@PartAttributeRowPanel
                                    +it
                                })
                            }
                        } else {
                            PartAttributeRowPanel(attr, parentRowEditPanel, attrList).also {
                                childVbox.add(CHBox().apply {
                                    backgroundColor = PaletteColors.rowColor()
                                    +CSpacer().apply {
                                        isOpaque = false
                                        prefSize = CSize(16, 16)
                                    }
                                    setHgrow(it, FillPolicy.ALWAYS)
                                    it.parentRowPanel = this@PartAttributeRowPanel
                                    +it
                                })
                            }
                        }
                    }
                }
            }
        }
    }

    override fun updateSelectedColor() {
        super.updateSelectedColor()

        // The background is copied to the header only when it differs, which avoids repainting
        // when nothing has changed.
        if (hbox.backgroundColor != backgroundColor) {
            hbox.backgroundColor = backgroundColor
        }
    }


    override fun isShyMode(): Boolean {
        return attr.isShyMode
    }

    override fun changeExpand(isOpen: Boolean) {
        // editRow must be a PartAttributeRowEditPanel or the cast throws. Its folding pane is set
        // to the same state so that both panels stay in step.
        TimelineUtils.refreshRows()
        foldingPane.isExpand = isOpen
        (editRow as PartAttributeRowEditPanel).apply {
            foldingPane.isExpand = isOpen
        }
        expandButton.icon = if (isOpen) TimelineIcons.expandedIcon() else TimelineIcons.collapsedIcon()
        TimelineState.refresh(modelState = false, frameChanged = true)
    }

    /**
     * This lets other code set the flag and keep shyRows and the button in sync in the same call.
     */
    fun setShyMode(value: Boolean) {
        attr.isShyMode = value
        setShyMode()
    }

    /**
     * 自身のルートの要素を展開
     */
    override fun openExpandToTop() {
        ExpandableRowPanel.ExpandHelper.expandToTop(this)
    }

    /**
     * 自身の要素に対して、条件に沿って展開
     */
    fun openExpandToChild(expand: Boolean, widgetOnRow: CWidget) {
        ExpandableRowPanel.ExpandHelper.changeExpandAll(this, expand, widgetOnRow)
    }

    override fun update() {
        // ロック状態ならパネルの表示を更新しない
        if (TimelineState.modelState.isLocked && TimelineState.isRecording) {
            return
        }
        // 画面の外にある場合は反映しない
        if (!isGUIInDrawArea()) return
        // 閉じていたら表示しない（呼び出されること自体はある）
        val isShowing = isShowing
        if (!isShowing) {
            return
        }
        // update requires a CMvAttrF whose value data is an ICValueSequence; any other type throws
        // at the cast.
        val attr = (attr as CMvAttrF)

        val numSequence = (attr.valueData as ICValueSequence)
        // The value is rounded before scaling, so a stored value of 0.5 appears on the slider as
        // 50.
        TimelineUtils.updateSlidable(
            slidableFloat,
            MathUtil.roundToDigits(numSequence.getDoubleValue(TimelineState.currentTime)).toFloat() * 100
        )

        updateSelectedColor()
    }
}
