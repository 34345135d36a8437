/*
 * Builds the timeline row for one parameter folder: a header with shy, freeze and expand buttons
 * plus the folder label, and a folding body that holds one row per parameter attribute in the
 * group. The constructor looks up the movie-side group whose guid matches the model group,
 * registers the row in the shared TimelineState lists, and then builds both this row and the child
 * rows of the paired edit panel. Expand, shy and freeze states are read from and written back to
 * that movie-side group, so reopening the timeline restores them. Clicking the label selects the
 * folder's order range, and a popup trigger on the label opens a menu that adds or removes the
 * folder's frame-step attribute through the palette's undo manager.
 */
package com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.foldable

import app.text.Messages
import com.telvifen.cubism.doc.animation.movie.effect.CMvEffect_Live2DParameter
import com.telvifen.cubism.doc.animation.movie.effect.CMvParameter_Group
import com.telvifen.cubism.doc.animation.movie.effect.UndoAddOrRemove_StepFrame
import com.telvifen.cubism.doc.animation.movie.effect.attr.CMvAttrF
import com.telvifen.cubism.doc.animation.movie.effect.attr.CMvAttrI
import com.telvifen.cubism.doc.animation.movie.effect.attr.ICMvAttr
import com.telvifen.cubism.doc.animation.movie.track.ICubismModelCarrierTrack
import com.telvifen.cubism.doc.animation.movie.track.toParameterId
import com.telvifen.cubism.doc.model.param.CParameterSource
import com.telvifen.cubism.doc.model.param.group.CParameterGroup
import com.telvifen.cubism.view.palette.parameter.ui.ParameterIcons
import com.telvifen.cubism.view.palette.parameter.ui.ParameterSelectionListener
import com.telvifen.cubism.view.palette.parameter.ui.PaletteColors
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineColors
import com.telvifen.cubism.view.palette.timeline.insidePanel.AParentRowEditPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.AParentRowPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.ARowEditPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.ShyModeProvider
import com.telvifen.cubism.view.palette.timeline.insidePanel.Updatable
import com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.AAttributeRowEditPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.AAttributeRowPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.AttributeRowEditPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.AttributeRowPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.CombinedAttributeRowEditPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.CombinedAttributeRowPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.effect.EffectRowPanel
import com.telvifen.type.CColor
import com.telvifen.type.CSize
import com.telvifen.type.toCPoint
import com.telvifen.ui.FlatLaF.ColorUtils
import com.telvifen.ui.FlatLaF.FlatLaFCommon
import com.telvifen.ui.FlatLaF.component.CFlatLaFAutoSwitchIcon
import com.telvifen.ui.container.CFoldingPane
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CSpacer
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.container.layout.FillPolicy
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.control.CTwoStateIconButton
import com.telvifen.ui.event.DragGesture
import com.telvifen.ui.menu.CMenuItem
import com.telvifen.ui.menu.ContextMenu
import com.telvifen.ui.widgetOf
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineUtils
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineIcons
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import com.telvifen.util.GuiUtils
import java.awt.event.MouseEvent
import javax.swing.BorderFactory
import javax.swing.SwingUtilities
import javax.swing.border.LineBorder

/**
 * Header and child rows for one parameter group, paired with a ParameterFolderRowEditPanel. The
 * edit panel is told about this row in init, and each child row gets its own edit row, which is
 * added to the edit panel's childVBox in the same order.
 */
class ParameterFolderRowPanel(
    cParameterGroup: CParameterGroup,
    effectRowPanel: EffectRowPanel,
    editPanel: ParameterFolderRowEditPanel,
    selectionListener: ParameterSelectionListener?
) : AParentRowPanel(),
    ShyModeProvider,
    Updatable {

    var cParameterGroup: CParameterGroup
    /**
     * Movie-side counterpart of cParameterGroup, matched by guid in init. It holds the persisted
     * expand, shy, freeze and frame-step state.
     */
    var mvParameterGroup: CMvParameter_Group
    var editPanel: ParameterFolderRowEditPanel

    var effectRowPanel: EffectRowPanel

    override fun isShyMode(): Boolean = this.mvParameterGroup.isShyMode

    override val pairEditRowPanel: ARowEditPanel?
        get() = this.editPanel

    var effect: CMvEffect_Live2DParameter

    /**
     * Recomputed on every read, so a change to the group's visibilityColor shows up on the next
     * update() without rebuilding the row.
     */
    private val visibilityColorForUI: CColor
        get() {
            return PaletteColors.toUiColor(this.cParameterGroup.visibilityColor)
        }

    /**
     * Row colour blended with the palette selection colour, used by update() while the edit panel
     * reports the row as selected.
     */
    private val visibilitySelectedColorForUI: CColor
        get() {
            return CColor(ColorUtils.blend(
                visibilityColorForUI.jColor, PaletteColors.selectionColor().jColor
            ))
        }

    /**
     * Header row. Every icon below reads its background through setOnColor, so the icons follow
     * the colour that update() assigns.
     */
    val hbox = CHBox()
    private val folderClosedIcon: CFlatLaFAutoSwitchIcon = CFlatLaFAutoSwitchIcon().apply {
        setIcons(ParameterIcons.folderClosedIcon(), ParameterIcons.folderClosedIconAlt())
        setOnColor { this@ParameterFolderRowPanel.hbox.backgroundColor }
    }
    private val folderOpenedIcon: CFlatLaFAutoSwitchIcon = CFlatLaFAutoSwitchIcon().apply {
        setIcons(ParameterIcons.folderOpenedIcon(), ParameterIcons.folderOpenedIconAlt())
        setOnColor { this@ParameterFolderRowPanel.hbox.backgroundColor }
    }
    val folderLabel: CLabel = CLabel()
    val shyButton: CTwoStateIconButton = CTwoStateIconButton().apply {
        setNeedAutoChangeStateOnAction(false)
        setMainDefaultIcon(CFlatLaFAutoSwitchIcon().apply {
            setIcons(TimelineIcons.shyButtonMainIcon(), TimelineIcons.shyButtonMainIconAlt())
            setOnColor { this@ParameterFolderRowPanel.hbox.backgroundColor }
        })
        setNeedAutoChangeStateOnAction(false)
        setSubDefaultIcon(CFlatLaFAutoSwitchIcon().apply {
            setIcons(TimelineIcons.shyButtonSubIcon(), TimelineIcons.shyButtonSubIconAlt())
            setOnColor { this@ParameterFolderRowPanel.hbox.backgroundColor }
        })
        jButton.isContentAreaFilled = false
    }
    val freezeButton: CTwoStateIconButton = CTwoStateIconButton().apply {
        setNeedAutoChangeStateOnAction(false)
        setMainDefaultIcon(CFlatLaFAutoSwitchIcon().apply {
            setIcons(TimelineIcons.freezeButtonMainIcon(), TimelineIcons.freezeButtonMainIconAlt())
            setOnColor { this@ParameterFolderRowPanel.hbox.backgroundColor }
        })
        setSubDefaultIcon(CFlatLaFAutoSwitchIcon().apply {
            setIcons(TimelineIcons.freezeButtonSubIcon(), TimelineIcons.freezeButtonSubIconAlt())
            setOnColor { this@ParameterFolderRowPanel.hbox.backgroundColor }
        })
        jButton.isContentAreaFilled = false
    }


    //=============================
    // コンストラクタ＆GUI構築
    //=============================


    init {

        // These casts and the !! lookup are preconditions. The effect must be a
        // CMvEffect_Live2DParameter, and its parameterGroupList must contain a group with the same
        // guid as cParameterGroup, or construction throws.
        this.effect = effectRowPanel.effect!! as CMvEffect_Live2DParameter
        this.mvParameterGroup = this.effect.parameterGroupList.firstOrNull { it.guid == cParameterGroup.guid }!!
        this.editPanel = editPanel
        this.effectRowPanel = effectRowPanel

        this.cParameterGroup = cParameterGroup

        // The row is registered in the shared folder list before its GUI exists.
        TimelineState.parameterFolderRows().add(this)

        this.initGui(selectionListener)
        // initGui has to run first, because it fills foldingPane with the header and children
        // before its panel becomes this row's component.
        this.setJComponent(this.foldingPane.jFoldingPanel)

        editPanel.setRowPanel(this)
        // Shy and freeze rows are tracked through the edit panel, not this row. A group that is
        // already shy or frozen when loaded is registered here, because the button handlers only
        // register on a change.
        if (this.mvParameterGroup.isShyMode) {
            TimelineState.shyRows().add(this.editPanel)
        }
        if (this.mvParameterGroup.isFreezeMode) {
            TimelineState.freezeRows().add(this.editPanel)
        }
    }

    /**
     * Keeps both folding panes in step, persists the choice to the movie group, recolours the
     * header and then refreshes all rows and the layout. The persisted value is what isExpand and
     * setupChildPane read later.
     */
    override fun changeExpand(isOpen: Boolean) {
        this.foldingPane.setExpand(isOpen)
        this.editPanel.foldingPane.setExpand(isOpen)
        this.mvParameterGroup.isExpanded = (isOpen)
        this.update()
        TimelineUtils.refreshRows()
        TimelineState.updateLayout(false, true)
    }

    /**
     * isExpanded is nullable. While the group has never stored a value, the folding pane's current
     * state is used instead.
     */
    override val isExpand: Boolean
        get() = this.mvParameterGroup.isExpanded
            ?: this.foldingPane.isExpand

    /**
     * Removing before the conditional add keeps the edit panel in shyRows at most once, however
     * many times this runs. The main button state means shy and the sub state means not shy.
     */
    internal fun setShyMode() {
        TimelineState.shyRows().remove(this.editPanel)
        if (this.mvParameterGroup.isShyMode) {
            TimelineState.shyRows().add(this.editPanel)
            shyButton.setState(CTwoStateIconButton.State.main())
        } else {
            shyButton.setState(CTwoStateIconButton.State.sub())
        }
    }

    /**
     * Builds the header as a 16-pixel spacer followed by a bottom-bordered box. The box holds the
     * shy, freeze and expand buttons and then the label, and only the label stretches. The header
     * becomes the top of foldingPane, and setupChildPane fills the body.
     */
    private fun initGui(selectionListener: ParameterSelectionListener?) {
        val foldingPane = this.foldingPane
        this.hbox.also {
            it.setBackgroundColor(visibilityColorForUI)
            it.setPrefHeight(16)
            CSpacer().also { spacer ->
                spacer.setBackgroundColor(PaletteColors.spacerColor())
                spacer.setPrefWidth(16)
                with(it) { +spacer }
            }
            CHBox().also { box ->
                box.jPanel.border = BorderFactory.createMatteBorder(0, 0, 1, 0, TimelineColors.borderColor())
                box.isOpaque = false
                it.setHgrow(box, FillPolicy.ALWAYS)

                shyButton.also { button ->
                    button.setToolTipText(Messages.get("CUB3-1150"))
                    button.setState(if (this.mvParameterGroup.isShyMode) CTwoStateIconButton.State.main() else CTwoStateIconButton.State.sub())
                    // Press toggles shy mode. A following drag stores the new value as the drag
                    // state. Entering another folder's shy button while that state is set applies
                    // the same value to that folder, and release clears it. A single drag
                    // therefore sets the same value on every folder it crosses.
                    button.setOnMousePressed { event ->
                        if (event.isLeftButton()) {
                            this.mvParameterGroup.setShyMode(!this.mvParameterGroup.isShyMode)
                            setShyMode()
                        }
                    }
                    button.setOnMouseReleased {
                        TimelineState.setShyDragState(null)
                    }
                    button.setOnMouseEntered {
                        run {
                            if (TimelineState.shyDragState() != null) {
                                this.mvParameterGroup.setShyMode(TimelineState.shyDragState()!!)
                                setShyMode()
                            }
                        }
                    }
                    button.setOnMouseDragged { event ->
                        if (event.isLeftButton()) {
                            TimelineState.setShyDragState(mvParameterGroup.isShyMode)
                        }
                    }
                    with(box) { +button }
                }
                freezeButton.also { button ->
                    button.setToolTipText(Messages.get("CUB3-3162"))
                    button.setState(if (this.mvParameterGroup.isFreezeMode) CTwoStateIconButton.State.main() else CTwoStateIconButton.State.sub())
                    // Works the same way as the shy button, using the freeze drag state and
                    // setFreezeMode.
                    button.setOnMousePressed { event ->
                        if (event.isLeftButton()) {
                            this.mvParameterGroup.setFreezeMode(!this.mvParameterGroup.isFreezeMode)
                            setFreezeMode(this, button)
                        }
                    }
                    button.setOnMouseReleased {
                        TimelineState.setFreezeDragState(null)
                    }
                    button.setOnMouseEntered {
                        run {
                            if (TimelineState.freezeDragState() != null) {
                                this.mvParameterGroup.setFreezeMode(TimelineState.freezeDragState()!!)
                                setFreezeMode(this, button)
                            }
                        }
                    }
                    button.setOnMouseDragged { event ->

                        if (event.isLeftButton()) {
                            TimelineState.setFreezeDragState(mvParameterGroup.isFreezeMode)
                        }
                    }
                    with(box) { +button }
                }

                this.getExpandButton().also { button ->
                    button.jButton.isContentAreaFilled = false
                    button.setMainDefaultIcon(CFlatLaFAutoSwitchIcon().apply {
                        setIcons(TimelineIcons.expandButtonMainIcon(), TimelineIcons.expandButtonMainIconAlt())
                        setOnColor { this@ParameterFolderRowPanel.hbox.backgroundColor }
                    })
                    button.setSubDefaultIcon(CFlatLaFAutoSwitchIcon().apply {
                        setIcons(TimelineIcons.expandButtonSubIcon(), TimelineIcons.expandButtonSubIconAlt())
                        setOnColor { this@ParameterFolderRowPanel.hbox.backgroundColor }
                    })
                    // With a modifier key held, the new state is pushed down through childVbox as
                    // well. Both branches invert foldingPane.isExpand, not the persisted isExpand.
                    button.addOnAction { event ->
                        if (event.isModifierDown()) {
                            // 子要素もまとめて開け閉めする
                            openExpandToChild(!this.foldingPane.isExpand, childVbox)
                        } else {
                            // 自身の開け閉めのみ
                            this.changeExpand(!this.foldingPane.isExpand)
                        }
                    }
                    with(box) { +button }
                }
                folderLabel.also { label ->
                    label.setText(cParameterGroup.name)
                    label.jLabel.iconTextGap = 5
                    label.setIcon(folderClosedIcon)
                    box.setHgrow(label, FillPolicy.ALWAYS)
                    // Double-click without Control toggles through the expand button. The middle
                    // button does nothing. The right button goes to the frame-step menu. Any other
                    // press selects the folder.
                    label.setOnMousePressed { event: DragGesture ->
                        if (event.clickCount() == 2 && !event.isControlDown()) {
                            // ダブルクリック かつ コントロールキーが押されていなければ開閉
                            this.getExpandButton().doClick()
                        } else if (SwingUtilities.isMiddleMouseButton(event.mouseEvent())) {
                            // 中ボタンは無効

                        } else if (SwingUtilities.isRightMouseButton(event.mouseEvent())) {
                            // 右クリックはフレームステップの入切
                            showFrameStepMenu(event.mouseEvent())

                        } else {
                            // それ以外のクリックは選択
                            setOnSingleClicked()
                        }
                    }
                    // showFrameStepMenu acts only when the event is a popup trigger. Swing reports
                    // that on press on some platforms and on release on others, so both handlers
                    // call it.
                    label.setOnMouseReleased { event: DragGesture ->
                        this.showFrameStepMenu(event.mouseEvent())
                    }
                    with(box) { +label }
                }
                with(it) { +box }
            }
            foldingPane.setTop(it)
        }

        this.foldingPane.also {
            setupChildPane(it, this.childVbox, selectionListener)
        }


        update()
    }

    /**
     * Creates a row and an edit row for each attribute of the effect that belongs to this group,
     * keeping the effect's attrList order. If the frame-step attribute exists, it is always
     * appended last.
     */
    private fun setupChildPane(pane: CFoldingPane, childVbox: CVBox, selectionListener: ParameterSelectionListener?) {
        run {

                // An attribute belongs to the group if its guid is among childGuids or its id maps
                // to one of childParameterIds.
                val attrList: List<ICMvAttr> = effect.attrList.filter { attr ->
                    (cParameterGroup.childGuids.contains(attr.guid) ||
                            cParameterGroup.childParameterIds.contains(toParameterId(attr.id)))
                }
                val attrFrameStep = mvParameterGroup.attrFrameStep
                val attrList2: List<ICMvAttr> = if (attrFrameStep != null) attrList + attrFrameStep else attrList

                // The edit panel receives the full list, including any frame-step entry, before
                // any child row is built.
                editPanel.setAttrList(attrList2.toTypedArray())

                var index = 0
                while (index <= attrList2.lastIndex) {
                    val attr: ICMvAttr = attrList2[index]

                    // Every attribute, the frame-step one included, is tied to this movie group.
                    attr.setParamGroup(this.mvParameterGroup)

                    // The model parameter is found by guid. If none matches, combined is null, and
                    // the attribute is handled as a plain, non-combined one.
                    val trackSource: CParameterSource? = (effect.track!! as ICubismModelCarrierTrack).modelSource.allParameters.firstOrNull {
                        it.guid == attr.guid
                    }
                    val combined = trackSource?.combined



                    // CMvAttrI entries get a plain AttributeRowPanel. Every other entry must be a
                    // CMvAttrF, because the branches below cast it.
                    val panel: AAttributeRowPanel = when (attr) {
                        is CMvAttrI -> {
                            AttributeRowPanel(attr, effectRowPanel.effectRowEditPanel)
                        }
                        else -> {
                            // 統合パラメータの処理
                            // フレームステップ以外
                            if (combined == true) {
                                // A combined attribute is paired with the entry right after it.
                                // When it is the last grouped entry there is no partner, so it
                                // falls back to a single ParamAttributeRowPanel.
                                if (index < attrList.lastIndex) {
                                    // The partner is checked against attrList, not attrList2, so a
                                    // combined attribute is never paired with the appended
                                    // frame-step entry.
                                    run {
                                        CombinedAttributeRowPanel(
                                            attr as CMvAttrF,
                                            attrList2[index + 1] as CMvAttrF,
                                            effect.attrList,
                                            foldingPane,
                                            editPanel,
                                            null,
                                            selectionListener
                                        ).apply {
                                            this.attrSec.setParamGroup(this@ParameterFolderRowPanel.mvParameterGroup)
                                            // The pair marks the folder's last row when its
                                            // partner is the final entry of attrList2.
                                            if (index + 1 == attrList2.lastIndex) {
                                                this.setLastInFolder(true)
                                            }
                                        }
                                    }
                                } else {
                                    ParamAttributeRowPanel(attr as CMvAttrF, effect.attrList, foldingPane, editPanel as AParentRowEditPanel,  null, selectionListener).apply {
                                        if (index == attrList2.lastIndex) {
                                            this.setLastInFolder(true)
                                        }
                                    }
                                }
                            }else {
                                ParamAttributeRowPanel(
                                    attr as CMvAttrF,
                                    effect.attrList,
                                    foldingPane,
                                    editPanel as AParentRowEditPanel,
                                    null,
                                    selectionListener
                                ).apply {
                                    if (index == attrList2.lastIndex) {
                                        this.setLastInFolder(true)
                                    }
                                }
                            }

                        }

                    }

                    // Each child row is indented by a 16x16 spacer to sit under the folder header.
                    // It stretches to fill the rest of the width and knows this folder as its
                    // parent.
                    CHBox().also {
                        val spacer = CSpacer()
                        spacer.setBackgroundColor(PaletteColors.spacerColor())
                        spacer.setPrefSize(CSize(16, 16))
                        with(it) { +spacer }
                        it.setHgrow(panel, FillPolicy.ALWAYS)
                        panel.setParentRowPanel(this)
                        with(it) { +panel }
                        childVbox.add(it)
                    }

                    // Mirrors the panel choice above. The ++index consumes the partner, so
                    // together with the index++ at the end of the loop both entries are skipped.
                    // For example, with [A combined, B, C], A pairs with B and the next iteration
                    // handles C at index 2.
                    val editPanel: AAttributeRowEditPanel = when {
                        combined == true -> {
                            when {
                                index < attrList.lastIndex -> {
                                    val nextAttr = attrList2[++index] as CMvAttrF
                                    CombinedAttributeRowEditPanel(attr, nextAttr, panel as CombinedAttributeRowPanel)
                                }
                                else -> {
                                    AttributeRowEditPanel(attr, panel)
                                }
                            }
                        }
                        else -> {
                            AttributeRowEditPanel(attr, panel)
                        }
                    }

                    panel.setEditRow(editPanel)
                    // this.editPanel is the folder's edit panel. The local val editPanel above
                    // shadows the field name.
                    this.editPanel.childVBox!!.add(editPanel)
                    index++
                }

            pane.setChild(childVbox)
        }

        // The stored expand state wins over the group's default folderIsOpened, and the edit panel
        // copies whatever the row ended up with.
        this.foldingPane.setExpand(this.mvParameterGroup.isExpanded ?: this.cParameterGroup.folderIsOpened)
        this.editPanel.foldingPane.setExpand(this.foldingPane.isExpand)
    }
    
    /**
     * Builds a one-item menu. Its text depends on whether the group already has a frame-step
     * attribute, and the item adds the attribute when it is absent and removes it when present.
     */
    fun showFrameStepMenu(e: MouseEvent?){
        if (e == null) return
        if (e.isPopupTrigger){
            val menu = ContextMenu()
            menu.popupMenu().border = LineBorder(FlatLaFCommon.theme.menuBorderColor())

            val hasFrameStep = mvParameterGroup.attrFrameStep != null
            val menuText = if (hasFrameStep) {
                Messages.get("CUB3-2391")
            } else {
                Messages.get("CUB3-2392")
            }
            val item = CMenuItem(menuText)
            item.addOnAction {
                // getOrCreateFrameStepAttr supplies the attribute for both directions. forceRedo
                // applies the change before the command is stored in the undo manager, and then
                // the undo state and scene are refreshed.
                TimelineState.palette().undoManager().plusAssign(
                    UndoAddOrRemove_StepFrame(
                        mvParameterGroup,
                        mvParameterGroup.getOrCreateFrameStepAttr(effect.track!!),
                        !hasFrameStep
                    ).forceRedo()
                )
                TimelineState.palette().updateUndoState()
                TimelineState.palette().updateScene(TimelineState.sceneInstance()!!, true)
            }
            menu.addItem(item)
            menu.pack()


            val locationOnScreen = jComponent.locationOnScreen

            locationOnScreen.toCPoint().also {
                TimelineUtils.placeMenu(this, menu, it)
            }

            menu.show(widgetOf(e.component), e.x, e.y)
        }
    }

    /**
     * Selects the range from the folder's own order number to its last child's order number. With
     * the menu shortcut key held, that range is toggled against the edit panel's current
     * selection. With key code 16 held and rows already selected, the range reaches to the
     * existing selection: selected orders 5..8 and a folder at 10..14 give 5..14, while a folder
     * at 2..4 gives 2..8.
     */
    fun setOnSingleClicked() {
        var orderNumber = editPanel.orderNumber
        var lastChildOrderNumber = editPanel.lastChildOrderNumber

        TimelineUtils.selectTrack(effect.track)

        if (GuiUtils.isKeyPressed(GuiUtils.menuShortcutKey())) {
            if (editPanel.rowSelected) {
                TimelineUtils.deselectRange(orderNumber, lastChildOrderNumber)
            } else {
                TimelineUtils.selectRange(orderNumber, lastChildOrderNumber, true)
            }
        } else {
            if (GuiUtils.isKeyPressed(16) && TimelineState.selectedRows().isNotEmpty()) {
                val selectRows = TimelineState.selectedRows().filterIsInstance<ARowEditPanel>()
                val min = selectRows.minByOrNull { it.orderNumber }?.orderNumber
                val max = selectRows.maxByOrNull { it.orderNumber }?.orderNumber
                if (min != null && max != null) {
                    if (min <= editPanel.orderNumber) {
                        orderNumber = min
                    }
                    if (min > editPanel.orderNumber) {
                        lastChildOrderNumber = max
                    }
                }
            }
            TimelineUtils.selectRange(orderNumber, lastChildOrderNumber)
        }

        // Child selection is refreshed only while the folder is open, so its children are visible.
        if (this.isExpand) {
            TimelineUtils.updateChildSelection()
        }
        TimelineState.palette().graphEditor().updateGraphEditor()
        TimelineState.updateView()
    }

    /**
     * Recolours the header for the current selection state and sets a label foreground that the
     * theme chooses for that background. The folder icon and the expand button are then set from
     * the folding pane's state. The background is reassigned only when it differs from the current
     * one.
     */
    override fun update() {
        val rowSelected = this.editPanel.rowSelected
        val expand = this.foldingPane.isExpand()

        val color = if (rowSelected) {
            this.visibilitySelectedColorForUI
        } else {
            this.visibilityColorForUI
        }
        if (this.hbox.backgroundColor != color) {
            this.hbox.setBackgroundColor(color)
        }

        this.folderLabel.setForgroundColor(CColor(FlatLaFCommon.theme.foregroundFor(color.jColor)))

        this.folderLabel.setIcon(if (expand) folderOpenedIcon else folderClosedIcon)
        this.getExpandButton().setState(if (expand) CTwoStateIconButton.State.main() else CTwoStateIconButton.State.sub())
    }

    /**
     * Same remove-then-add pattern as setShyMode, applied to freezeRows. It also refreshes the
     * timeline view, which the shy path does not do here.
     */
    private fun setFreezeMode(panel: ParameterFolderRowPanel, button: CTwoStateIconButton) {
        TimelineState.freezeRows().remove(panel.editPanel)
        if (panel.mvParameterGroup.isFreezeMode) {
            TimelineState.freezeRows().add(panel.editPanel)
            button.setState(CTwoStateIconButton.State.main())
        } else {
            button.setState(CTwoStateIconButton.State.sub())
        }
        TimelineState.updateView()
    }
}
