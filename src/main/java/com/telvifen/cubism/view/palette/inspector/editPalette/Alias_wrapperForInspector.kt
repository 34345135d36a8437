/*
 * Adapts one alias of a model for the property inspector. It exposes the alias's ID, referenced
 * object, draw order and drawing settings as inspectable properties that write straight into the
 * alias source. Each setter changes the source and then rebuilds model instances, and most setters
 * also refresh the part palette. The two prepareUndo methods pick the kind of undo by property
 * name. The reference and drawing-setting groups each supply their own UI factory, which reads the
 * selected wrappers in `values`, shows mixed states, and wraps every write in begin-edit and
 * change events on the owning inspector.
 */
package com.telvifen.cubism.view.palette.inspector.editPalette

import app.text.Messages
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.alias.CAlias
import com.telvifen.cubism.doc.model.alias.CAliasSource
import com.telvifen.cubism.doc.model.drawable.ACDrawableSource
import com.telvifen.cubism.doc.model.drawable.AlphaComposition
import com.telvifen.cubism.doc.model.drawable.ColorComposition
import com.telvifen.cubism.doc.model.id.CAliasId
import com.telvifen.cubism.doc.model.parts.CPartSource
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.cubism.view.palette.PaletteFoldingFactory
import com.telvifen.cubism.view.palette.inspector.editPalette.properties.AlphaCompostionSelectable
import com.telvifen.cubism.view.palette.inspector.editPalette.properties.CMultiplyColorSelectable
import com.telvifen.cubism.view.palette.inspector.editPalette.properties.CScreenColorSelectable
import com.telvifen.cubism.view.palette.inspector.editPalette.properties.DrawOrderSelectable
import com.telvifen.cubism.view.palette.inspector.editPalette.properties.IdListEditable
import com.telvifen.cubism.view.palette.inspector.editPalette.properties.pathpoint.PathPointSlotProperty
import com.telvifen.graphics.HiDPIUtils
import com.telvifen.graphics.ResolutionImageSet
import com.telvifen.inspector.AInspectableObject
import com.telvifen.inspector.AInspectableUiFactory
import com.telvifen.inspector.BooleanDef
import com.telvifen.inspector.CInspectableObjectDef
import com.telvifen.inspector.EnumDef
import com.telvifen.inspector.HideInInspector
import com.telvifen.inspector.ICInspector
import com.telvifen.inspector.InspectableClass
import com.telvifen.inspector.InspectorFactory
import com.telvifen.inspector.InspectorPanel
import com.telvifen.inspector.StringDef
import com.telvifen.inspector.simpleInspectors.EditModeUndoHost
import com.telvifen.type.CColor
import com.telvifen.type.CDrawableGuid
import com.telvifen.type.CIcon
import com.telvifen.type.CInsets
import com.telvifen.ui.FlatLaF.ColorUtils
import com.telvifen.ui.FlatLaF.FlatLaFCommon
import com.telvifen.ui.border.CLineBorder
import com.telvifen.ui.container.CFoldingPane
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.layout.FillPolicy
import com.telvifen.ui.control.CCheckBox
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.control.CTextField
import com.telvifen.ui.event.AdjustmentPhase
import com.telvifen.ui.event.CKeyCode
import com.telvifen.undo.ACUndoable
import com.telvifen.undo.IInspectorUndoable
import com.telvifen.util.GuiUtils
import com.telvifen.util.UUOption
import com.telvifen.util.UiThreads
import com.telvifen.util.allSameBy
import com.telvifen.util.reflect.PropertyChangeInfo
import unnamed.PropertySelectable

import java.awt.KeyboardFocusManager

import javax.swing.plaf.InsetsUIResource

/**
 * Aliasの属性をインスペクタで扱うためのラッパー
 */

@InspectableClass
class Alias_wrapperForInspector(
    pack: CECompletePack,
    doc: CModelingDocument,
    model: CModel,
    obj: CAlias,
    rawData: Any,
) : ParameterControllable_wrapperForInspector(
    pack,
    doc,
    model,
    obj,
    rawData,
) {
    /**
     * The alias source and the model source are captured once, at construction. Every getter and
     * setter below reads and writes through these references, so the wrapper stays bound to the
     * same alias for its whole lifetime.
     */
    @HideInInspector
    val source: CAliasSource = obj.source
    @HideInInspector
    val modelSource: CModelSource = model.source

    /**
     * Shared by all instances: a consent checker used when the clipping list is edited during
     * multi-selection, and UI resources resolved once per class load.
     */
    companion object {
        /**
         * 複数選択時のクリッピングマスクID設定の可否を確認する
         */
        val MultiEditConsentChecker_ClipID =
            ConsentChecker<String>(
                Messages.translate("CUB3-2594") + Messages.translate("CUB3-2595"),
                { s -> s.isNotBlank() },
                { drawable: ACDrawableSource -> drawable.clipGuidList },
            )

        /**
         * Loaded lazily, on the first warning that the reference field shows, not when the class
         * loads.
         */
        private val icon_warning: CIcon by lazy {
            HiDPIUtils.createIcon(ResolutionImageSet("image/icons/Error_20x20_Default.png"))
        }

        private val text_area_margin_default = InsetsUIResource(0, 6, 0, 0)

        /**
         * Read once from the look-and-feel defaults. If the value is not an InsetsUIResource, the
         * reference field falls back to the default, which has a left margin of 6.
         */
        private val text_area_margin: Any? = ColorUtils.getUIValue("TextArea.margin")


    }

    /**
     * The `!!` and the cast throw at construction unless the pack's current view context is a
     * modeling view. The view is only used to show the hint about non-drawable clipping IDs.
     */
    @HideInInspector
    val view = pack.currentViewContext!! as CEViewContext_ModelingView

    @StringDef(
        unique = true,
        name= "ID",
        order = 200,
        formAnimationLock = true,
        isId = true,
    )
    override var id: String
        get() = source.id.idString
        set(v) {
            // Returning early on an unchanged ID skips the validation alert and the full model
            // refresh when the field is committed without edits.
            if (v == source.id.idString)
                return

            // A rejected ID leaves the source untouched; this setter shows no message of its own.
            if(!checkIdStringAndAlert(v))
                return

            // After the ID changes, model instances are rebuilt and verified before the part and
            // deformer updates run, so those updates see the renamed alias.
            source.assignId(CAliasId(v))
            model.source.updateModelInstances()
            model.source.verify(true)
            pack.updateManager.updatePart(true)
            pack.updateManager.updateDeformer(true)
        }

    /**
     * 参照先オブジェクトのID。
     * 複数選択時に参照先が異なる場合は "--" を表示する。
     */
    @CInspectableObjectDef(name = "##CUB3-4289", order = 401, formAnimationLock = true)
    val referenceObject = this.ReferenceObject(this)
    /**
     * Holds the alias's reference target as an editable ID string. The guid stays in the alias
     * source and is translated to and from an ID on every access.
     */
    @InspectableClass
    inner class ReferenceObject(val wrap: Alias_wrapperForInspector) : AInspectableObject() {
        override fun createInspectableUi(): AInspectableUiFactory<*> {
            return ReferenceObjectUiFactory()
        }

        var id: String
            get() {
                // Resolves the stored guid through the model source. When no object is found, the
                // getter yields an empty string.
                val s = wrap.modelSource.getObject(source.referenceObjectGuid)
                return s?.id?.idString.orEmpty()
            }
            set(v) {
                val s = wrap.modelSource.getObject(v)
                // A non-empty ID that resolves to nothing is ignored silently. Checks with user
                // feedback happen in onTextChanged before this setter runs.
                if ((v != "") && (s == null)) return
                // The stored guid is whatever the lookup returned. It is therefore null when an
                // empty ID finds no object.
                wrap.source.referenceObjectGuid = s?.guid

                // Model instances are rebuilt before the part palette refresh, so the palette
                // reflects the new reference.
                wrap.modelSource.updateModelInstances()
                wrap.pack.updatePartPalette()
            }
    }

    /**
     * Builds a single-line editor: a borderless text field plus a hidden warning icon, inside a
     * bordered box styled like a text field.
     */
    inner class ReferenceObjectUiFactory : AInspectableUiFactory<ReferenceObject>() {
        val textField: CTextField
        val infoIcon: CLabel
        override val widget: CHBox

        init {
            textField = CTextField().also {
                it.border = null
                // An action on the field commits the text. Gaining focus selects everything, so
                // typing replaces the current ID.
                it.setOnAction { onTextChanged() }
                it.setOnFocusGained { _ -> it.jTextField.select(0, it.text.length) }
                // Losing focus also commits, except when the loss is temporary or GuiUtils reports
                // the Escape key down. This keeps Escape from applying the text.
                it.setOnFocusLost { ev ->
                    val escapeDown = GuiUtils.isKeyDown(CKeyCode.VK_ESCAPE.vkCode, 1000)
                    if (!ev.event.isTemporary && !escapeDown) onTextChanged()
                }
                // Enter moves focus up one cycle, out of the field.
                it.setActionForKey(CKeyCode.VK_ENTER) {
                    val mgr =
                        KeyboardFocusManager.getCurrentKeyboardFocusManager()
                    mgr.upFocusCycle()
                }
            }

            infoIcon = CLabel().also {
                it.isVisible = false
            }

            widget = CHBox().also { hbox ->
                hbox.border = CLineBorder(CColor(FlatLaFCommon.theme.borderColor()), 1)
                hbox.backgroundColor = CColor(FlatLaFCommon.theme.textFieldBackground())
                hbox.setPrefHeight(22)
                // The left padding follows the look-and-feel text-area margin, so the text lines
                // up with other text fields.
                val padding = (text_area_margin as? InsetsUIResource) ?: text_area_margin_default
                hbox.padding = CInsets(0, padding.left, 0, 0)
                with(hbox) {
                    +textField
                    +infoIcon
                }
                hbox.setHgrow(textField, FillPolicy.ALWAYS)
            }
        }

        override fun updateWidget() {
            // Compares every selected wrapper's reference ID with the first one's. Two aliases
            // that reference the same object show that ID; different targets show "--".
            val sameReferencePath = values.all { it.id == values.first().id }
            val w = values.first().wrap

            textField.text = if (sameReferencePath) values.first().id else "--"
            textField.caretPos = 0
            infoIcon.isVisible = false
            // Warnings are computed only for a shared reference. The checks run in order (missing
            // target, target that is neither a drawable nor a part, circular flag on the first
            // alias's source), and only the first message that applies is shown.
            val warningText: String? = if (sameReferencePath) {
                val s = w.modelSource.getObject(values.first().id)
                if (s == null) {
                    Messages.translate("CUB3-4290")
                } else if (!(s is ACDrawableSource || s is CPartSource)) {
                    Messages.translate("CUB3-4291")
                } else if (w.source.circulated) {
                    Messages.translate("CUB3-4292")
                } else null
            } else null

            if (warningText != null) {
                infoIcon.icon = icon_warning
                infoIcon.toolTipText = warningText
                infoIcon.isVisible = true
            }

            // Editing is blocked while the form animation lock is set and the inspector factory
            // reports validation, and also when the inspector is disabled or read-only. The box
            // background switches to the disabled color to match.
            val hasFormAnimationLock = inspector.formAnimationLock && InspectorFactory.isValidating()

            if (inspector.isEnabled && inspector.isEditable && !hasFormAnimationLock) {
                widget.backgroundColor = CColor(FlatLaFCommon.theme.textFieldBackground())
                textField.isEditable = true
            } else {
                widget.backgroundColor = CColor(FlatLaFCommon.theme.disabledBackground())
                textField.isEditable = false
            }
        }

        /**
         * Commits the typed ID to every selected alias, but only after checking that it resolves
         * to a drawable or a part.
         */
        private fun onTextChanged() {
            // Surrounding whitespace is trimmed before lookup, so " Foo " resolves as "Foo".
            val id = textField.text.trim()
            val s = modelSource.getObject(id)
            var alertMessage: String? = null
            if (s == null) {
                // IDに該当するオブジェクトが存在しない
                alertMessage = Messages.translate("CUB3-4293")
            } else if (!(s is ACDrawableSource || s is CPartSource)) {
                alertMessage = Messages.translate("CUB3-4294")
            }

            // On a rejected ID, the notice is shown and an inspector refresh is queued on the UI
            // thread. That refresh redraws the field from the unchanged model; nothing is written.
            if (alertMessage != null) {
                UUOption.showInformation(
                    alertMessage,
                    window = pack.mainFrameCtrl.mainFrame,
                )
                UiThreads.invokeLater { pack.updateManager.updateInspector(0) }
                return
            }

            // The begin and change events bracket the loop, so the writes to all selected aliases
            // are reported as a single direct edit.
            inspector.fireBeginEditEventOfInspectableObject(AdjustmentPhase.UPDATED_DIRECTLY)

            for (value in values) {
                value.id = id
            }

            inspector.fireChangeEventOfInspectableObject(AdjustmentPhase.UPDATED_DIRECTLY)
        }

    }

    /**
     * 描画順設定
     */
    @CInspectableObjectDef(name = "##CUBI-0893", order = 402)
    var drawOrder: DrawOrderSelectable = DrawOrderSelectable(this)


    /**
     * 描画設定
     */

    @CInspectableObjectDef(name = "##CUB3-4195", hideLabel = true, order = 2008,formAnimationLock = true,)
    val drawingSetting = DrawingSetting()

    /**
     * Groups the alias's clipping, opacity, color and composition settings. It is shown inside a
     * folding pane whose header checkbox controls useOffscreen, and it creates its own undo
     * objects.
     */
    @InspectableClass
    inner class DrawingSetting : AInspectableObject(), IInspectorUndoable {
        override fun createInspectableUi(): DrawingSettingUiFactory {
            return DrawingSettingUiFactory()
        }

        @CInspectableObjectDef(name = "##CUB3-0662", order = 0, formAnimationLock = true,)
        val clippingMaskId: IdListEditable = object : IdListEditable(pack, doc) {
            // Reports the clipping list as the IDs of the objects its guids resolve to, in list
            // order.
            override fun getContent(): List<String> {
                    return source.clipGuidList.map {
                        modelSource.getObject(it)?.id?.idString.toString()
                    }
                }

            override fun setContent(idCommaList: List<String>) {
                    // The consent check receives this alias's guid, the new comma-joined list and
                    // the current inspector selection. A refusal returns before the clip list is
                    // touched.
                    val consent = MultiEditConsentChecker_ClipID.checkConsent(
                        this@Alias_wrapperForInspector.obj.source.guid,
                        idCommaList.joinToString(","),
                        pack.selectionForInspector,
                    )
                    if (!consent) return

                    // The list is cleared first, so an empty input removes all clipping targets.
                    source.clipGuidList.clear()
                    if (idCommaList.isNotEmpty()) {
                        // Each entry is trimmed and resolved. Entries that resolve to nothing, or
                        // to a guid that is not a CDrawableGuid, are dropped. For example, with
                        // input "A, B, P" where A and B are drawables and P is a part, the list
                        // becomes A and B, and because 3 differs from 2 the hint is shown.
                        val existClippingTarget_IdList = idCommaList
                            .map { it.trim() }
                            .map { plainId -> modelSource.getObject(plainId)?.guid }

                        val filteredClippingTarget_GuidList =
                            existClippingTarget_IdList.filterIsInstance<CDrawableGuid>()

                        source.clipGuidList.addAll(filteredClippingTarget_GuidList)
                        if (existClippingTarget_IdList.size != filteredClippingTarget_GuidList.size) {
                            // Drawable以外のIDが含まれていた場合はヒントを表示する
                            val text =
                                Messages.translate("CUB3-3388")
                            view.showHint(text, 10f)
                        }
                    }
                    // Runs whether or not any entries were dropped, so model instances and the
                    // palette always match the new list.
                    modelSource.updateModelInstances()
                    pack.updatePartPalette()
                }
        }

        // Opacity, multiply color and screen color are treated as keyform values.
        // DrawingSetting.prepareUndo gives them keyform-edit undos instead of basic-setting undos.
        @CInspectableObjectDef(name = "##CUBI-0742", order = 2)
        var opacity: PropertySelectable =
            PropertySelectable(
                this@Alias_wrapperForInspector,
                PathPointSlotProperty(),
                0,
            )



        @CInspectableObjectDef(name = "##CUB3-3125", order = 3)
        var multiplyColor:CMultiplyColorSelectable = CMultiplyColorSelectable(this@Alias_wrapperForInspector)
        @CInspectableObjectDef(name = "##CUB3-3126", order = 4)
        var screenColor: CScreenColorSelectable = CScreenColorSelectable(this@Alias_wrapperForInspector)

        @CInspectableObjectDef(name = "##CUBI-1089", order = 6, formAnimationLock = true)
        val alphaComposition: AlphaCompostionSelectable =
            object : AlphaCompostionSelectable(pack, doc) {
                override var content: AlphaComposition
                    get() = this@Alias_wrapperForInspector.source.alphaComposition
                    set(v) {
                        // The clipping mask pool is notified before the source changes, and only
                        // when switching to a composition other than OVER that differs from the
                        // current one. A change back to OVER, or setting the same value again,
                        // does not notify.
                        if (v != AlphaComposition.OVER && this@Alias_wrapperForInspector.source.alphaComposition != v) {
                            ClippingMaskPool.onCompositionChanged(doc)
                        }
                        this@Alias_wrapperForInspector.source.alphaComposition = v
                        modelSource.updateModelInstances()
                        pack.updatePartPalette()
                    }
            }

        // Hidden from the nested inspector because the folding pane's header checkbox edits it.
        // Enabling it notifies the clipping mask pool first; disabling does not.
        @HideInInspector
        var useOffscreen: Boolean
            get() = source.useOffscreen
            set(v) {
                if (v) {
                    ClippingMaskPool.onOffscreenEnabled(doc)
                }
                source.useOffscreen = v
                modelSource.updateModelInstances()
                pack.updatePartPalette()
            }

        @BooleanDef(name = "##CUB3-2372", order = 1, formAnimationLock = true)
        var invertClippingMask: Boolean
            get() = source.invertClippingMask
            set(v) {
                // Support for inverting depends on the model's target version. On unsupported
                // versions only turning inversion on is refused, with a warning notice, so an
                // inverted mask can still be turned off.
                if (ACDrawableSource.supportsInvertClippingMask(model.source.targetVersion)) {
                    // 対応バージョンでは常に設定可能
                } else {
                    // 非対応バージョンでは反転の有効化のみ拒否する
                    if (v) {
                        UUOption.showTaggedNotice(
                            Messages.translate("CUB3-2528"),
                            5,
                            CColor.warningColor(),
                        )
                        return
                    }
                }

                source.invertClippingMask = v
                modelSource.updateModelInstances()
                pack.updatePartPalette()
            }

        @EnumDef(name = "##CUB3-4254", order = 5, formAnimationLock = true)
        var colorComposition: ColorComposition?
            get() = source.colorComposition
            set(v) {
                // A null value is ignored and leaves the composition unchanged.
                if (v == null) return

                // Follows the same pool rule as alphaComposition, with NORMAL as the mode that
                // never notifies. Unlike the other setters, this one does not refresh the part
                // palette.
                if (v != ColorComposition.NORMAL && source.colorComposition != v) {
                    ClippingMaskPool.onCompositionChanged(doc)
                }

                source.colorComposition = v
                modelSource.updateModelInstances()
            }

        // Structural settings get a basic-setting undo and keyform values get a keyform-edit undo.
        // Both rebuild model instances after undo or redo so the view matches the restored data.
        // Any other property name yields null.
        override fun prepareUndo(info: PropertyChangeInfo<Any>): ACUndoable? {
            when (info.propertyName) {
                "colorComposition", "useOffscreen", "invertClippingMask", "alphaComposition","clippingMaskId" -> {
                    val u = source.handler.createUndo_forBasicSetting(this@Alias_wrapperForInspector.getUndoName(info))
                    u.addUndoRedoListener { source.modelSource.updateModelInstances() }
                    return u
                }
                "opacity","multiplyColor","screenColor" -> {
                    val u = source.handler.createUndo_forKeyformEdit(this@Alias_wrapperForInspector.getUndoName(info))
                    u.addUndoRedoListener { source.modelSource.updateModelInstances()}
                    return u
                }
            }

            return null
        }
    }

    /**
     * 描画設定Uiのファクトリ
     */
    inner class DrawingSettingUiFactory : AInspectableUiFactory<DrawingSetting>() {
        /**
         * Places a nested inspector for DrawingSetting inside a folding pane, with the offscreen
         * checkbox in the pane's header.
         */
        override val widget: CFoldingPane

        private val useOffscreenCheck: CCheckBox
        /**
         * The nested inspector is created for DrawingSetting with a hierarchy depth of at most 3.
         * The `!!` throws if the factory returns no inspector.
         */
        private val myInspector: ICInspector<DrawingSetting> =
            InspectorFactory.createInspectorForType(DrawingSetting::class.java, maxHierarchyDepth = 3)!! as ICInspector<DrawingSetting>

        private val inspectorGroup: InspectorPanel

        override val isFormAnimationLockSupported: Boolean = true

        init {
            // When the nested target is an EditModeUndoHost, its current undo is handed to the
            // outer inspector before the begin-edit event is forwarded, so the outer inspector
            // records into that undo.
            myInspector.setOnBeginEdit { e ->
                val o = e.target
                val undoHost = o as? EditModeUndoHost
                inspector.currentUndo = undoHost?.getCurrentUndo()
                inspector.fireBeginEditEventOfInspectableObject(e.eventSource)
            }
            // The borrowed undo is released once the nested edit ends or updates, and then the
            // change is forwarded outward.
            myInspector.setOnUpdated { e ->
                if (e.eventSource.isEndingOrUpdated()) {
                    inspector.currentUndo = null
                }
                inspector.fireChangeEventOfInspectableObject(e.eventSource)
            }

            useOffscreenCheck = CCheckBox().also {
                it.addOnAction { onUseOffscreenCheckClicked() }
            }

            inspectorGroup = InspectorPanel().also {
                it.isBordered = false
                it.addInspector(myInspector)
                it.refresh()
            }

            widget = PaletteFoldingFactory.createFoldingPaneWithCheckBox(
                useOffscreenCheck,
                Messages.translate("CUB3-4195"),
                inspectorGroup.widget,
            )

        }

        override fun updateWidget() {
            val hasFormAnimationLock = inspector.formAnimationLock && InspectorFactory.isValidating()
            val enabled = inspector.isEnabled && inspector.isEditable

            // The checkbox is checked if any selected alias uses offscreen, and indeterminate when
            // they differ. For example, one on and one off gives checked and indeterminate, and
            // the nested settings stay disabled because not all aliases use offscreen.
            useOffscreenCheck.isChecked = values.any { it.useOffscreen }
            useOffscreenCheck.isIndeterminate = !values.allSameBy { it.useOffscreen }
            useOffscreenCheck.isEnabled = enabled && !hasFormAnimationLock

            val editable = values.all { it.useOffscreen } // チェックが入っている場合のみ

            myInspector.setEnabled(enabled && editable)
            myInspector.setEditable(enabled && editable)
            (myInspector as? EditModeUndoHost)?.setEditMode(inspector.editMode)

            myInspector.setValueList(values)
            widget.revalidate()
        }

        /**
         * Applies the checkbox state to every selected alias between a begin event and a change
         * event. Only a state equal to true turns offscreen on; any other state turns it off.
         */
        private fun onUseOffscreenCheckClicked() {
            inspector.fireBeginEditEventOfInspectableObject(AdjustmentPhase.UPDATED_DIRECTLY)

            for (value in values) {
                value.useOffscreen = useOffscreenCheck.isChecked == true
            }

            inspector.fireChangeEventOfInspectableObject(AdjustmentPhase.UPDATED_DIRECTLY)
        }
    }


    /**
     * ID and name changes use a basic-setting undo, and draw order uses a keyform-edit undo. Each
     * rebuilds model instances on undo and redo, and every other property falls through to the
     * parent class.
     */
    override fun prepareUndo(info: PropertyChangeInfo<Any>): ACUndoable {
        when (info.propertyName) {
            "id", "name" -> {
                // ID・名前
                val u = source.handler.createUndo_forBasicSetting(this.getUndoName(info))
                u.addUndoRedoListener { source.modelSource.updateModelInstances() }
                return u
            }
            "drawOrder" -> {
                // 描画順
                val u = source.handler.createUndo_forKeyformEdit(this.getUndoName(info))
                u.addUndoRedoListener { source.modelSource.updateModelInstances() }
                return u
            }
        }

        return super.prepareUndo(info)
    }

}
