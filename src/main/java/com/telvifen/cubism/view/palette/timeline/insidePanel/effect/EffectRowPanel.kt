/*
 * Builds one effect's row in the timeline: a header strip and a foldable body of child rows. The
 * header holds an expand toggle and the name label; form-edit effects also get local/serial mode,
 * apply-edit and flatten buttons. Every child row added to childVbox is paired with an edit panel
 * appended to effectRowEditPanel.childVBox in the same order, so the two columns stay aligned row
 * for row. The body depends on the effect type: part-visibility rows, form-edit folders and rows,
 * parameter-control group folders, or parameter rows folded into one folder per parameter group.
 * Expansion state lives in effect.isExpanded and is mirrored to both folding panes and the expand
 * button.
 */
package com.telvifen.cubism.view.palette.timeline.insidePanel.effect

import app.text.Messages
import com.telvifen.cubism.AppContext
import com.telvifen.cubism.CETargetVersion
import com.telvifen.cubism.doc.animation.movie.effect.CMvEffect_FormEdit
import com.telvifen.cubism.doc.animation.movie.effect.CMvEffect_Live2DParameter
import com.telvifen.cubism.doc.animation.movie.effect.CMvEffect_Live2DPartsVisible
import com.telvifen.cubism.doc.animation.movie.effect.CMvEffect_ParamCtrlGroups
import com.telvifen.cubism.doc.animation.movie.effect.ICMvEffect
import com.telvifen.cubism.doc.animation.movie.effect.ICMvEffectDef
import com.telvifen.cubism.doc.animation.movie.effect.attr.CMvAttrF
import com.telvifen.cubism.doc.animation.movie.effect.attr.ICMvAttr
import com.telvifen.cubism.doc.animation.movie.track.AttrIdConverter
import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_Live2DModel_Source
import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_Moc3_Source
import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Linked
import com.telvifen.cubism.doc.animation.paramCtrl.ParamCtrlBakeUtils
import com.telvifen.cubism.doc.animation.paramCtrl.paramCtrlGroup.ParamCtrlGroup
import com.telvifen.cubism.doc.animation.paramCtrl.track.IParamCtrlSupportedTrackSource
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.param.CParameterSource
import com.telvifen.cubism.doc.model.parts.CPartSource
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.view.palette.parameter.ui.ColorChoice
import com.telvifen.cubism.view.palette.parameter.ui.ParameterSelectionListener
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineColors
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineIcons
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineUtils
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import com.telvifen.cubism.view.palette.timeline.insidePanel.AParentRowPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.ARowEditPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.AAttributeRowEditPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.AAttributeRowPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.AttributeRowEditPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.AttributeRowPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.CombinedAttributeRowEditPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.CombinedAttributeRowPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.foldable.FormEditFolderRowEditPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.foldable.FormEditFolderRowPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.foldable.ParamAttributeRowPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.foldable.ParamCtrlGroupFolderRowEditPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.foldable.ParamCtrlGroupFolderRowPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.foldable.ParameterFolderRowEditPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.foldable.ParameterFolderRowPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.foldable.PartAttributeRowEditPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.foldable.PartAttributeRowPanel
import com.telvifen.type.CArrayList
import com.telvifen.type.CInsets
import com.telvifen.type.CParameterGroupGuid
import com.telvifen.type.CSize
import com.telvifen.type.ParamCtrlMarkerGuid
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CSpacer
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.container.layout.FillPolicy
import com.telvifen.ui.control.CIconButton
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.control.CTwoStateIconButton
import com.telvifen.ui.event.ActionEventWrapper
import com.telvifen.ui.event.DragGesture
import com.telvifen.ui.menu.ContextMenu
import com.telvifen.util.NameUtils
import com.telvifen.util.UUOption
import com.telvifen.ui.FlatLaF.FlatLaFCommon
import com.telvifen.ui.menu.CMenuItem
import javax.swing.BorderFactory
import javax.swing.border.LineBorder

/**
 * Row for a single effect; the paired EffectRowEditPanel is passed in and gets a back-link to this
 * row once the GUI is built.
 */
class EffectRowPanel(
    val effect: ICMvEffect,
    var effectRowEditPanel: EffectRowEditPanel,
    selectionListener: ParameterSelectionListener?
) : AParentRowPanel() {

    /**
     * Text is taken from effect.name once, when the row is constructed.
     */
    private val nameLabel = CLabel(effect.name)

    private val completePack: CECompletePack
        get() = effect.track!!.sceneSource.document!!.completePack

    /**
     * Model source behind the effect's track, for the two track types that carry one; any other
     * track gives null. Header selection and body building then skip their model-dependent work.
     */
    val _model: CModelSource?
        get() = when (val track = effect.track) {
            is CMvTrack_Live2DModel_Source -> track.model
            is CMvTrack_Moc3_Source -> track.modelSource
            else -> null
        }

    private val isResourceValid: Boolean
        get() = (effect.track as? ICMvTrack_Linked<*>)?.resourceRef?.isValid ?: true

    /**
     * Read from the effect rather than the folding pane, so the state survives a rebuild of the
     * timeline.
     */
    override val isExpand: Boolean
        get() = effect.isExpanded

    /**
     * Keeps four things in step: this pane, the paired edit pane, the effect's stored flag and the
     * button icon. Both panes change before the refresh so the row and edit columns fold together.
     */
    override fun changeExpand(isOpen: Boolean) {
        foldingPane.isExpand = isOpen
        effectRowEditPanel.foldingPane.isExpand = isOpen
        effect.isExpanded = isOpen
        expandButton.state =
            if (isOpen) CTwoStateIconButton.State.instance.on() else CTwoStateIconButton.State.instance.off()
        TimelineUtils.instance.clearAllReservations()
        TimelineState.refresh()
    }

    /**
     * The edit-side counterpart of this row, used by the parent row logic.
     */
    override val pairEditRowPanel: ARowEditPanel?
        get() = effectRowEditPanel

    /**
     * The GUI is filled first; jComponent then exposes the folding panel; the last step lets the
     * edit panel reach this row.
     */
    init {
        initGui(selectionListener)
        jComponent = foldingPane.jFoldingPanel
        effectRowEditPanel.effectRowPanel = this
    }

    /**
     * Builds the header strip first, then the child body; body rows and edit rows are appended in
     * lockstep.
     */
    private fun initGui(selectionListener: ParameterSelectionListener?) {
        //Panel
        val top = foldingPane

        //Top
        run {
            // Header box, fixed at 16 px high and painted in the header colour.
            val core = CHBox()
            val color = TimelineColors.headerBackground()
            core.backgroundColor = color
            core.prefHeight = 16

            // Only a 1 px bottom line, which separates the header from the child rows.
            core.jComponent.border = BorderFactory.createMatteBorder(0, 0, 1, 0, TimelineColors.headerBorder())

            /* 左幅 ************************************ */

            /* Spacer幅 */
            core.apply {
                +CSpacer().apply {
                    // 5 px left margin before the expand button, in the same colour as the header.
                    prefWidth = 5

                    backgroundColor = color
                }
            }

            /* ボタン */
            core.apply {
                +expandButton.apply {
                    setMainDefaultIcon(TimelineIcons.expandMain())
                    setSubDefaultIcon(TimelineIcons.expandSub())

                    // Both branches read the current pane state and invert it. Shift alone expands
                    // or collapses this row together with its nested rows through
                    // openExpandToChild; a plain click changes only this effect.
                    addOnAction { a: ActionEventWrapper ->
                        if (a.isShiftOnly) {
                            openExpandToChild(!foldingPane.isExpand, childVbox)
                        } else {
                            changeExpand(!foldingPane.isExpand)
                        }
                    }
                }
            }

            /* ラベル */
            core.apply {
                +nameLabel.apply {
                    textColor = TimelineColors.headerText()
                    core.setHgrow(this, FillPolicy.ALWAYS)

                    // A popup trigger can open a context menu, and a double click reuses the
                    // expand button's own action handler; other presses fall through to the header
                    // handler below.
                    setOnMousePressed { l1: DragGesture ->
                        if (l1.isPopupTrigger) {
                            //FormEditのみdum表示
                            val track = effect.track
                            // The menu is offered only for a form-edit effect on a Live2D model
                            // track; for any other pairing the popup trigger does nothing.
                            if (track is CMvTrack_Live2DModel_Source && effect is CMvEffect_FormEdit) {
                                val k1 = ContextMenu()
                                k1.popup.border = LineBorder(FlatLaFCommon.theme.borderColor())

                                CMenuItem(Messages.instance.translate("CUB3-2814")).apply {
                                    addOnAction {
                                        // The track, already narrowed by the check above, is
                                        // handed to confirmDummy when the item is chosen.
                                        NameUtils.instance.confirmDummy(track)
                                    }
                                    k1.addMenuItem(this)
                                }
                                k1.showAtEvent(l1)
                            }
                        } else if (l1.clickCount == 2) {
                            expandButton.doClick()
                        }

                    }
                }
            }

            // A press anywhere on the header selects both the track and its model, but only when
            // the track yields a model.
            core.setOnMousePressed {
                val model = _model
                if (model != null) {
                    TimelineUtils.instance.selectTrack(effect.track)
                    TimelineUtils.instance.selectModel(model)
                }
            }

            /* FormEditEffectのみ */
            if (effect is CMvEffect_FormEdit) {
                // Local and serial buttons act as a pair; updateAdjustmentModeIcons shows exactly
                // one of them as on, based on isLocalFormAnimation.
                val buttonTypeLocal = CIconButton(TimelineIcons.localModeOn())
                val buttonTypeSerial = CIconButton(TimelineIcons.serialModeOn())

                buttonTypeLocal.toolTipText = NameUtils.instance.buildTooltipHtml(
                    Messages.instance.translate("CUB3-2393"),
                    Messages.instance.translate("CUB3-2545")
                )

                buttonTypeLocal.jButton.isContentAreaFilled = false
                // Switches the effect to local form animation, then redraws both icons and
                // refreshes the timeline.
                buttonTypeLocal.addOnAction {
                    (effect as CMvEffect_FormEdit).isLocalFormAnimation = true
                    updateAdjustmentModeIcons(this@EffectRowPanel, buttonTypeLocal, buttonTypeSerial)
                    TimelineState.refresh()
                }
                core.apply { +buttonTypeLocal }

                // The serial tooltip body joins two translated strings into one description.
                buttonTypeSerial.toolTipText = NameUtils.instance.buildTooltipHtml(
                    Messages.instance.translate("CUB3-2394"),

                    //説明
                    run {
                        var description = Messages.instance.translate("CUB3-2546")
                        description += Messages.instance.translate("CUB3-2547")
                        description
                    }
                )
                buttonTypeSerial.jButton.isContentAreaFilled = false
                // Switches to serial mode; besides the icon update it shows a hint. The hint text
                // is two translations joined by a newline, with the adjustment mode name filled
                // into the second through String.format.
                buttonTypeSerial.addOnAction {
                    (effect as CMvEffect_FormEdit).isLocalFormAnimation = false
                    updateAdjustmentModeIcons(this@EffectRowPanel, buttonTypeLocal, buttonTypeSerial)
                    TimelineState.refresh()

                    UUOption.instance.showMessageWithHintFlag(
                        Messages.instance.translate("CUB3-2638") + "\n" +
                                String.format(Messages.instance.translate("CUB3-4356"),
                                    AppContext.Settings.Animation.instance.adjustmentModeName()
                                ),
                        Messages.instance.translate("CUBI-0003"),
                        "formAnimation_adjustment_mode_hint_flag",
                        false,
                        true
                    )
                }
                core.apply { +buttonTypeSerial }

                // Sets the starting icons from the effect's current mode before any click.
                updateAdjustmentModeIcons(this, buttonTypeLocal, buttonTypeSerial)

                val buttonApplyEdit = CIconButton(TimelineIcons.applyEditOn())
                buttonApplyEdit.toolTipText = Messages.instance.translate("CUB3-2395")
                buttonApplyEdit.jButton.isContentAreaFilled = false
                // Starting icon matches isApplyEditResult.
                buttonApplyEdit.icon =
                    if ((effect as CMvEffect_FormEdit).isApplyEditResult) TimelineIcons.applyEditOn() else TimelineIcons.applyEditOff()

                // Confirmation text is assembled once, when the header is built, and reused on
                // every click.
                val confirmationMessage =
                    Messages.instance.translate("CUB3-2550") +
                            Messages.instance.translate("CUB3-2551") +
                            Messages.instance.translate("CUB3-2552") +
                            "\n" + Messages.instance.translate("CUB3-2533")

                // Two paths. If the scene's target version is not FOR_MOVIE, the user must
                // confirm. On confirm, the version is set to FOR_MOVIE and the flag flipped inside
                // one edit. On cancel, or with no scene source, nothing changes. If the version is
                // already FOR_MOVIE, the flag flips directly. Example: version differs and flag is
                // false; after confirm the version is FOR_MOVIE, the flag true and the icon on,
                // and the next click takes the second path.
                buttonApplyEdit.addOnAction {
                    val targetVersion = effect.track?.sceneSource?.targetVersion
                    if (targetVersion != CETargetVersion.Animation.FOR_MOVIE) {
                        if (UUOption.instance.confirmYesCancelOnFrame(confirmationMessage)) {
                            // beginEdit is opened and the handler snapshot added before any field
                            // changes, so the snapshot holds the state from before the version
                            // switch and toggle.
                            effect.track?.sceneSource?.let { source ->
                                source.document!!.currentEditMode.beginEdit("Change Animation Target Version")
                                    .plusAssign(source.handler.createSnapshot())

                                // Animation TargetをFOR_MOVIEへ変更
                                source.targetVersion = CETargetVersion.Animation.FOR_MOVIE
                                (effect as CMvEffect_FormEdit).isApplyEditResult =
                                    !(effect as CMvEffect_FormEdit).isApplyEditResult
                                buttonApplyEdit.icon =
                                    if ((effect as CMvEffect_FormEdit).isApplyEditResult) TimelineIcons.applyEditOn() else TimelineIcons.applyEditOff()
                                // Rebake and refresh run inside the block given to endEdit, after
                                // both changes are made.
                                source.document!!.currentEditMode.endEdit {
                                    ParamCtrlBakeUtils.rebake(source)
                                    TimelineState.refresh()
                                }
                            }
                        }

                    } else {
                        // 編集結果を適用のON/OFFを切替
                        (effect as CMvEffect_FormEdit).isApplyEditResult =
                            !(effect as CMvEffect_FormEdit).isApplyEditResult
                        // 最終更新日時を更新
                        effect.track?.sceneSource?.document?.updateLastModifiedTime()
                        // Rebaking after the flip lets baked parameter-control data follow the new
                        // apply-edit setting; the document's modified time is bumped first.
                        effect.track?.sceneSource?.let { ParamCtrlBakeUtils.rebake(it) }
                        buttonApplyEdit.icon =
                            if ((effect as CMvEffect_FormEdit).isApplyEditResult) TimelineIcons.applyEditOn() else TimelineIcons.applyEditOff()
                        TimelineState.refresh()
                    }
                }
                core.apply { +buttonApplyEdit }

                // Flatten toggle, sized 20×16 with its starting icon taken from isFlattenView.
                val buttonFlatten = CIconButton(TimelineIcons.flattenOff())
                buttonFlatten.prefSize = CSize(20, 16)
                buttonFlatten.toolTipText = Messages.instance.translate("CUB3-2396")
                buttonFlatten.jButton.isContentAreaFilled = false
                buttonFlatten.icon =
                    if ((effect as CMvEffect_FormEdit).isFlattenView) TimelineIcons.flattenOn() else TimelineIcons.flattenOff()

                // Flattening changes which child rows exist (see the isFlattenView checks in the
                // body), so the whole timeline palette is rebuilt instead of only refreshed. It
                // needs a current scene instance, which is force-unwrapped.
                buttonFlatten.addOnAction {
                    (effect as CMvEffect_FormEdit).isFlattenView = !(effect as CMvEffect_FormEdit).isFlattenView
                    buttonFlatten.icon =
                        if ((effect as CMvEffect_FormEdit).isFlattenView) TimelineIcons.flattenOn() else TimelineIcons.flattenOff()
                    TimelineState.timelinePalette().rebuild(TimelineState.currentSceneInstance()!!, true)
                }
                core.apply { +buttonFlatten }
            }


            // Header goes into the top slot of the folding pane; the body is attached after it is
            // filled.
            top.setTop(core)
        }

        //ChildContentBox
        run {
            // Rows are added to childVbox; each matching edit panel goes to
            // effectRowEditPanel.childVBox.
            val childContentBox = childVbox

            // Resource check for the two linked model track types. A missing resourceRef, or any
            // other track type, counts as valid. An invalid resource leaves the body empty while
            // folding is still set up below.
            val isTrackResourceValid =
                if (effect.track is CMvTrack_Live2DModel_Source &&
                    (effect.track as CMvTrack_Live2DModel_Source).resourceRef != null
                ) {
                    (effect.track as CMvTrack_Live2DModel_Source).resourceRef!!.isValid
                } else if (effect.track is CMvTrack_Moc3_Source &&
                    (effect.track as CMvTrack_Moc3_Source).resourceRef != null
                ) {
                    (effect.track as CMvTrack_Moc3_Source).resourceRef!!.isValid
                } else {
                    true
                }

            if (isTrackResourceValid) {
                val sourceModel = _model
                // In non-flatten form-edit view, each direct child part of the root that holds a
                // form-edit object for this effect gets a folder row, placed before the
                // per-attribute rows.
                if (effect is CMvEffect_FormEdit && !(effect as CMvEffect_FormEdit).isFlattenView && sourceModel != null) {
                    val rootPart = sourceModel.rootPart

                    val childParts = rootPart?.childParts
                    if (childParts != null) {
                        val linkedPartEffects = childParts
                            .filter { select -> (select as CPartSource).hasFormEditObject(effect as CMvEffect_FormEdit) }
                        for (partSource in linkedPartEffects) {
                            // Folder row and its edit panel are created together and appended in
                            // the same position of their columns.
                            val attributeRowEditPanel = FormEditFolderRowEditPanel()
                            val rowPanel = FormEditFolderRowPanel(partSource, this, attributeRowEditPanel)
                            childContentBox.add(rowPanel)
                            rowPanel.parentRowPanel = this

                            effectRowEditPanel.childVBox!!.add(attributeRowEditPanel)
                        }
                    }
                }

                // Both stay null without a model, so the lookups below find nothing.
                val allParts = sourceModel?.allParts
                val allParameters = sourceModel?.allParameters
                // Groups that already have a folder row, so each parameter group appears only once
                // however many of its attributes follow.
                val addedParameterGroupList = CArrayList<Any?>()

                val paramCtrlGrpSet = (effect.track as? IParamCtrlSupportedTrackSource)?.paramCtrlGrpSet

                // Same once-only rule for parameter-control groups.
                val addedGroupMarkerList = CArrayList<ParamCtrlGroup>()
                val attributes = effect.attrList
                var attributeIndex = 0
                // A while loop, because the combined-parameter case consumes two attributes in one
                // pass by advancing the index itself.
                while (attributeIndex <= attributes.count() - 1) {
                    val attribute = attributes[attributeIndex]

                    // Part-visibility attributes are read in pairs: the next attribute (null on
                    // the last) may name a child of the current one's part.
                    if (effect is CMvEffect_Live2DPartsVisible) {
                        val visibleAttributeId =
                            if (attributeIndex != attributes.lastIndex) attributes[attributeIndex + 1] else null
                        // Finds the part whose id equals the attribute id with idPrefix() removed.
                        val partSource = allParts?.firstOrNull { check ->
                            (check as CPartSource).id.idString ==
                                    attribute.id.idString.replace(CMvEffect_Live2DPartsVisible.idPrefix(), "")
                        } as CPartSource?
                        val targetChildPart = partSource?.children?.firstOrNull { check ->
                            visibleAttributeId?.id?.idString
                                ?.replace(CMvEffect_Live2DPartsVisible.idPrefix(), "") ==
                                    ((check as? CPartSource)?.id?.idString ?: "null")
                        } as ACParameterControllableSource?
                        val parentPart =
                            allParts?.firstOrNull { check ->
                                (check as CPartSource).id.idString ==
                                        attribute.id.idString.replace(CMvEffect_Live2DPartsVisible.idPrefix(), "")
                            }
                                ?.let { (it as CPartSource).parent }
                        if (parentPart != sourceModel?.rootPart) {
                            // continue bypasses the shared increment at the end of the loop, so
                            // the index is advanced here.
                            attributeIndex += 1
                            continue
                        }

                        // A matched child gives an indented part row with its own edit panel;
                        // otherwise the attribute gets a plain row.
                        if (targetChildPart != null) {
                            val partRowPanel = PartAttributeRowPanel(
                                attribute,
                                effectRowEditPanel,
                                attributes
                            )

                            val partRowLayoutBox = CHBox()
                            partRowLayoutBox.backgroundColor = TimelineColors.partRowBackground()
                            // 16 px left padding indents part rows under the effect header.
                            partRowLayoutBox.setPadding(CInsets(0, 16, 0, 0))
                            partRowLayoutBox.setHgrow(partRowPanel, FillPolicy.ALWAYS)
                            partRowLayoutBox.apply { +partRowPanel }
                            childContentBox.add(partRowLayoutBox)

                            // Part系Attributeの編集領域
                            val attributeRowEditPanel: PartAttributeRowEditPanel =
                                PartAttributeRowEditPanel(attribute, partRowPanel, attributes)
                            // The row, its edit panel and this parent are linked both ways before
                            // the edit panel is appended.
                            partRowPanel.editRow = attributeRowEditPanel
                            partRowPanel.parentRowPanel = this
                            effectRowEditPanel.childVBox!!.add(attributeRowEditPanel)
                        } else {
                            addAttributeRowPanel(childContentBox, attribute)
                        }

                    } else if (effect is CMvEffect_FormEdit) {
                        // Without flatten, an attribute gets a row only if its guid is among the
                        // root part's child guids and is not the guid of any part. With flatten,
                        // every attribute gets a plain row.
                        if (!(effect as CMvEffect_FormEdit).isFlattenView) {
                            //Flatten表示がOFFなら表示しないノードを隠す
                            val partGuids = sourceModel?.rootPart?.childGuids ?: emptyList()

                            if (partGuids.contains(attribute.guid)) {
                                val allPartGuids = sourceModel?.allParts?.map { source -> source.guid } ?: emptyList()
                                if (!allPartGuids.contains(attribute.guid)) {
                                    addAttributeRowPanel(childContentBox, attribute)
                                }
                            }


                        } else {
                            addAttributeRowPanel(childContentBox, attribute)
                        }
                    } else if (effect is CMvEffect_ParamCtrlGroups && paramCtrlGrpSet != null) {
                        // Only attributes whose guid is a marker guid can resolve to a group;
                        // unresolved attributes get no row.
                        val paramCtrlGroup =
                            if (attribute.guid is ParamCtrlMarkerGuid) paramCtrlGrpSet.findParamCtrlGroup(attribute.guid as ParamCtrlMarkerGuid) else null

                        // The first attribute of a group creates its folder, and later ones of the
                        // same group add nothing.
                        if (paramCtrlGroup != null && !addedGroupMarkerList.contains(paramCtrlGroup)) {
                            val attributeRowEditPanel = ParamCtrlGroupFolderRowEditPanel()
                            val rowPanel = ParamCtrlGroupFolderRowPanel(paramCtrlGroup, this, attributeRowEditPanel)
                            childContentBox.add(rowPanel)
                            rowPanel.parentRowPanel = this

                            effectRowEditPanel.childVBox!!.add(attributeRowEditPanel)
                            addedGroupMarkerList.add(paramCtrlGroup)
                        }
                    } else {
                        // Looks the parameter up by guid first, then falls back to matching the id
                        // converted by AttrIdConverter.
                        val parameter: CParameterSource? = allParameters?.firstOrNull { select ->
                            select.guid == attribute.guid
                        }
                            ?: allParameters?.firstOrNull { select -> select.id == AttrIdConverter.toParameterId(attribute.id) }

                        // Combined判定はGUIDで一致したParameterのみ
                        val isCombinedParameter: Boolean? = allParameters?.firstOrNull { select ->
                            select.guid == attribute.guid
                        }?.combined

                        // A parameter inside a non-root group is shown through one folder row per
                        // group; the first attribute met for that group creates it.
                        if (parameter != null && parameter.parentGroupGuid != CParameterGroupGuid.rootGroupGuid()) {
                            val group = parameter.parentGroup
                            //該当GroupIDのFolderが未だ作成されていないなら
                            if (!addedParameterGroupList.contains(group)) {
                                val attributeRowEditPanel = ParameterFolderRowEditPanel()
                                val rowPanel =
                                    ParameterFolderRowPanel(group, this, attributeRowEditPanel, selectionListener)
                                childContentBox.add(rowPanel)
                                rowPanel.parentRowPanel = this

                                effectRowEditPanel.childVBox!!.add(attributeRowEditPanel)
                                addedParameterGroupList.add(parameter.parentGroup)
                            }
                        } else {
                            // The model-only attribute is left out on any track that is not a
                            // Live2D model track.
                            if (!(attribute.id == ICMvEffectDef.modelOnlyAttrId() && effect.track !is CMvTrack_Live2DModel_Source)) {
                                /* Parameter系のParameterのみ */
                                val rowPanel: AAttributeRowPanel =
                                    if (effect is CMvEffect_Live2DParameter && attribute is CMvAttrF) {
                                        // A combined parameter is shown as one row joining this
                                        // attribute with the next; this needs a following
                                        // attribute.
                                        if (isCombinedParameter == true &&
                                            attributeIndex < attributes.count() - 1
                                        ) {
                                            val nextAttr = attributes[attributeIndex + 1]!! as CMvAttrF
                                            CombinedAttributeRowPanel(
                                                attribute, nextAttr,
                                                attributes,
                                                foldingPane,
                                                effectRowEditPanel,
                                                parameterSelectionListener = selectionListener
                                            )
                                        } else {
                                            ParamAttributeRowPanel(
                                                attribute,
                                                attributes,
                                                foldingPane,
                                                effectRowEditPanel,
                                                selectionListener = selectionListener
                                            )
                                        }
                                    } else {
                                        // Any attribute that is not a float on a Live2D parameter
                                        // effect gets the generic row.
                                        AttributeRowPanel(attribute, effectRowEditPanel)
                                    }


                                // 16 px spacer indents the row, and the row takes the remaining
                                // width.
                                val rowPanelBox = CHBox().apply {
                                    //Spacer幅
                                    +CSpacer().apply {
                                        backgroundColor = ColorChoice.instance.spacerBackground()
                                        prefSize = CSize(16, 16)
                                    }

                                    setHgrow(rowPanel, FillPolicy.ALWAYS)
                                    rowPanel.parentRowPanel = this@EffectRowPanel
                                    +rowPanel
                                }
                                childContentBox.add(rowPanelBox)

                                val attributeRowEditPanel: AAttributeRowEditPanel
                                // Repeats the combined test from the row choice. ++attributeIndex
                                // moves onto the partner attribute so the increment at the loop
                                // end steps past it. Example: combined at index 2 → edit panel
                                // uses index 3, index becomes 3, then 4.
                                if (isCombinedParameter == true && attributeIndex < attributes.count() - 1) {
                                    attributeRowEditPanel = CombinedAttributeRowEditPanel(
                                        attribute, attributes[++attributeIndex]!! as CMvAttrF,
                                        rowPanel as CombinedAttributeRowPanel
                                    )
                                } else {
                                    attributeRowEditPanel = AttributeRowEditPanel(attribute, rowPanel)
                                }

                                // Row and edit panel link to each other; the edit panel is then
                                // appended in the same order as the row.
                                rowPanel.editRow = attributeRowEditPanel
                                effectRowEditPanel.childVBox!!.add(attributeRowEditPanel)
                            }


                        }

                    }

                    // One step per pass; the combined case has already stepped once more and the
                    // skipped-part case handled its own step.
                    ++attributeIndex
                }
            }

            //Folding
            foldingPane.setChild(childContentBox)
            // Opening state comes from the effect, and the edit pane and button are set to match
            // it.
            foldingPane.isExpand = effect.isExpanded
            effectRowEditPanel.foldingPane.isExpand = foldingPane.isExpand
            expandButton.state =
                if (foldingPane.isExpand) CTwoStateIconButton.State.instance.on() else CTwoStateIconButton.State.instance.off()
        }

    }

    /**
     * Adds a plain row with a 16 px indent plus its paired edit panel. This is the same shape as
     * the generic path in the loop, without the combined case.
     */
    private fun addAttributeRowPanel(childContentBox: CVBox, attribute: ICMvAttr) {
        /* パラメータ行パネル */
        val rowPanel = AttributeRowPanel(attribute, effectRowEditPanel)
        run {
            val rowPanelBox = CHBox().apply {
                //Spacer幅
                +CSpacer().apply {
                    backgroundColor = ColorChoice.instance.spacerBackground()
                    prefSize = CSize(16, 16)
                }
                setHgrow(rowPanel, FillPolicy.ALWAYS)
                rowPanel.parentRowPanel = this@EffectRowPanel
                +rowPanel
            }

            childContentBox.add(rowPanelBox)
        }

        // Row and edit panel are linked before the edit panel is appended, keeping both columns in
        // the same order.
        val attributeRowEditPanel = AttributeRowEditPanel(attribute, rowPanel)
        rowPanel.editRow = attributeRowEditPanel

        effectRowEditPanel.childVBox!!.add(attributeRowEditPanel)
    }

    companion object {
        /**
         * Called only from the form-edit header branch, where the effect is known to be
         * CMvEffect_FormEdit; it sets one button to its on icon and the other to off.
         */
        private fun updateAdjustmentModeIcons(
            editRowPanel: EffectRowPanel,
            buttonTypeLocal: CIconButton,
            buttonTypeSerial: CIconButton
        ) {
            if ((editRowPanel.effect as CMvEffect_FormEdit).isLocalFormAnimation) {
                buttonTypeLocal.icon = TimelineIcons.localModeOn()
                buttonTypeSerial.icon = TimelineIcons.serialModeOff()
            } else {
                buttonTypeLocal.icon = TimelineIcons.localModeOff()
                buttonTypeSerial.icon = TimelineIcons.serialModeOn()
            }
        }
    }

}
