/*
 * Shows a modal dialog where the user edits a TemplateMergeSetting, and returns the edited setting
 * only when OK closes it. A single MergeSettingsPanel lives as long as the object and is reused by
 * every AppDialog; a new dialog is built only when the owner window changes. show() first loads
 * the incoming setting into every field through applyValues, then opens the dialog, and after it
 * closes reads every field back with buildResult. Each field is bound to one property of the
 * setting: radio groups for enum choices, and label-colour groups that pair a radio group with a
 * colour combo box.
 */
package com.telvifen.cubism.doc.modeling.ui.template.merge

import app.text.Messages
import com.telvifen.cubism.doc.model.CLabelColor
import com.telvifen.cubism.doc.model.CLabelColorType
import com.telvifen.cubism.doc.modeling.ui.template.TemplateApplyController
import com.telvifen.cubism.setting.LabelColorSettings
import com.telvifen.type.CColor
import com.telvifen.type.CInsets
import com.telvifen.ui.CWidget
import com.telvifen.ui.border.CTitledBorder
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.control.CButtonGroup
import com.telvifen.ui.control.CComboBox2
import com.telvifen.ui.control.CRadioButton
import com.telvifen.ui.control.DialogText
import com.telvifen.ui.window.AppDialog
import com.telvifen.ui.window.BoundsKeyManager
import com.telvifen.ui.window.colorChooser.CColorChooser
import java.awt.Window

object TemplateMergeDialog {

    /**
     * Created once with the object; every dialog built by createDialog shows this same component,
     * and each show() refills it through applyValues.
     */
    private val panel = MergeSettingsPanel()

    /**
     * ダイアログタイトル
     */
    val title = Messages.translate("CUB3-3089")

    /**
     * Null until the first show(), and replaced whenever show() is given a different owner window.
     */
    private var dialog: AppDialog? = null

    /**
     * ## ダイアログが閉じられた際の終了状態
     *
     * show()直前に更新される。
     */
    private var confirmed = true

    /**
     * show： モーダル表示
     * @param[connectSetting] ダイアログに反映する設定
     * @param[owner] このダイアログのowner、このオブジェクトがmodal表示された際にパレットのオーナーになる
     * @return OKで閉じられた場合は新しい設定、それ以外はnull
     */
    fun show(connectSetting: TemplateMergeSetting, owner: TemplateApplyController.TemplateDialog): TemplateMergeSetting? {
        // Must run before show2 so the panel holds the caller's values, because buildResult reads
        // every radio group and first throws NoSuchElementException on a group with nothing
        // selected.
        this.bindDialog(connectSetting, owner.jDialog)
        confirmed = true // OKボタンが押されないと変化しない
        dialog?.show2(BoundsKeyManager.BoundsKey.TemplateMergeSettingDialog, owner.jDialog)
        // Only the OK handler in createDialog sets the flag to false, so false here means OK was
        // pressed. The check relies on show2 returning only after the modal dialog closes.
        return if (!confirmed) {
            panel.buildResult()
        } else {
            null
        }
    }

    /**
     * panelにconnectSettingを適用する
     */
    private fun bindDialog(connectSetting: TemplateMergeSetting, owner: Window) {
        // The cached dialog is reused only while its window's owner equals the requested owner;
        // otherwise a fresh dialog is built around the same panel component.
        if (dialog != null) {
            if (dialog!!.dialog.jWindow.owner != owner) {
                dialog = createDialog(owner)
            }
        } else {
            dialog = createDialog(owner)
        }

        panel.applyValues(connectSetting)
    }

    private fun createDialog(owner: Window): AppDialog {
        val builder = AppDialog.Builder(owner)
        // This handler is the only code that sets confirmed to false.
        builder.setOkButton("OK") {
            confirmed = false
            true
        }
        builder.setCancelButton("Cancel") {
            true
        }
        val dialog = builder.build()
        dialog.setTitle2(title)
        // Each new dialog gets the shared panel component, so every dialog shows the same field
        // instances.
        dialog.setMainWidget(panel.component)
        dialog.pack()

        return dialog
    }

    /**
     * Binds one widget group to one property of TemplateMergeSetting: toValue extracts that
     * property, and applyFrom hands it to the subclass's setValue.
     */
    private abstract class BaseOptionField<T>(
        private val name: String,
        private val tooltipText: String,
        private val toValue: (TemplateMergeSetting) -> T,
    ) {
        abstract fun setValue(value: T)

        fun applyFrom(setting: TemplateMergeSetting) {
            setValue(toValue(setting))
        }
    }

    /**
     * Radio group for an enum-like value, with one button per entry of values(), labelled by
     * toText and stacked in a titled box in values() order. Subclasses call addOptions from their
     * own init, after this class's box, group and map exist, because values() is abstract.
     */
    private abstract class RadioOptionField<T>(
        name: String,
        tooltipText: String,
        toValue: (TemplateMergeSetting) -> T,
        private val toText: (T) -> String,
    ) : BaseOptionField<T>(name, tooltipText, toValue) {

        private val box = CVBox().apply {
            padding = CInsets(6)
            border = CTitledBorder(name)
            // A blank tooltip is turned into null rather than shown as empty text.
            toolTipText = tooltipText.takeIf { it.isNotBlank() }
        }

        private val buttonGroup = CButtonGroup()
        /**
         * Maps each option to its button; selectedValue and setValue both look buttons up through
         * this map.
         */
        private val buttons: HashMap<T, CRadioButton> = hashMapOf()

        val component: CWidget
            get() = box

        /**
         * Scans the map for the entry whose button model is selected; first throws
         * NoSuchElementException if no button is selected, so setValue must have run before this
         * is read.
         */
        val selectedValue: T
            get() = buttons.entries.first { buttonGroup.isSelected(it.value.model) }.key

        override fun setValue(value: T) {
            // Throws NullPointerException if value has no button, for example when addOptions was
            // never called.
            buttonGroup.setSelected(buttons[value]!!.model, true)
        }

        protected fun addOptions() {
            for (option in values()) {
                addOption(option)
            }
        }

        protected abstract fun values(): Array<T>

        private fun addOption(option: T) {
            val button = CRadioButton(toText(option))
            buttonGroup.add(button)
            box.add(button)
            buttons[option] = button
        }
    }

    private open class TemplateIdMergeOptionField(
        name: String,
        tooltipText: String,
        toValue: (TemplateMergeSetting) -> TemplateIdMergeType,
        toText: (TemplateIdMergeType) -> String,
    ) : RadioOptionField<TemplateIdMergeType>(name, tooltipText, toValue, toText) {
        init {
            addOptions()
        }

        override fun values(): Array<TemplateIdMergeType> = TemplateIdMergeType.values()
    }

    /**
     * Radio group for parameterIdMergeType. addOptions runs during construction and its toText
     * reads labels, so every TemplateIdMergeType value needs an entry in labels or construction
     * throws.
     */
    private class IdMergeTypeField : TemplateIdMergeOptionField(
        Messages.translate("CUB3-0360"),
        "",
        { it.parameterIdMergeType },
        { labels[it]!! },
    ) {
        companion object {
            private val labels: Map<TemplateIdMergeType, String> = mapOf(
                TemplateIdMergeType.ADD to Messages.translate("CUB3-3910"),
                TemplateIdMergeType.OVERWRITE to Messages.translate("CUB3-3911"),
            )
        }
    }

    private open class MergeEnumField(
        name: String,
        tooltipText: String,
        toValue: (TemplateMergeSetting) -> NameConflictAction,
        toText: (NameConflictAction) -> String,
    ) : RadioOptionField<NameConflictAction>(name, tooltipText, toValue, toText) {
        init {
            addOptions()
        }

        override fun values(): Array<NameConflictAction> = NameConflictAction.values()
    }

    /**
     * Radio group for physicsSettingsSourceNameMergeType; as with IdMergeTypeField, every
     * NameConflictAction value needs a label here.
     */
    private class SkipRenameField : MergeEnumField(
        Messages.translate("CUB3-0823"),
        "",
        { it.physicsSettingsSourceNameMergeType },
        { labels[it]!! },
    ) {
        companion object {
            private val labels = mapOf(
                NameConflictAction.SKIP to Messages.translate("CUB3-3912"),
                NameConflictAction.RENAME to Messages.translate("CUB3-3913")
            )
        }
    }

    /**
     * Same shape as SkipRenameField, but bound to motionSyncSettingSourceNameMergeType, with its
     * own title and option labels.
     */
    private class SkipRenameOptionField : MergeEnumField(
        Messages.translate("CUB3-3467"),
        "",
        { it.motionSyncSettingSourceNameMergeType },
        { labels[it]!! },
    ) {
        companion object {
            private val labels = mapOf(
                NameConflictAction.SKIP to Messages.translate("CUB3-3976"),
                NameConflictAction.RENAME to Messages.translate("CUB3-3977")
            )
        }
    }

    /**
     * Edits one LabelColorMerge: a radio group picks the LabelColorMergeType, and a
     * ColorOptionField sits beside the USE_SPECIFIED button. convertMergeTypeToString also
     * filters, because a type for which it returns null gets no button. For example, via
     * Labels.resolve, PART maps USE_ORIGINAL to null, so it offers only USE_TEMPLATE and
     * USE_SPECIFIED, while ART_MESH offers all three.
     */
    private class MergeTypeField(
        name: String,
        tooltipText: String,
        toValue: (TemplateMergeSetting) -> LabelColorMerge,
        convertMergeTypeToString: (LabelColorMergeType) -> String?,
    ) : BaseOptionField<LabelColorMerge>(name, tooltipText, toValue) {

        /**
         * setValue below fills this field directly with the merge's specifiedColor, and
         * selectedValue reads it back through panel.value.
         */
        private val panel = ColorOptionField("", "") {
            toValue(it).specifiedColor
        }
        private val box = CVBox().apply {
            padding = CInsets(6)
            border = CTitledBorder(name)
            toolTipText = tooltipText
        }

        private val buttonGroup = CButtonGroup()
        private val buttons: HashMap<LabelColorMergeType, CRadioButton> = hashMapOf()

        val component: CWidget
            get() = box

        /**
         * Pairs the selected type with whatever colour the combo holds, even when the type is not
         * USE_SPECIFIED; it throws like RadioOptionField.selectedValue when no button is selected.
         */
        val selectedValue: LabelColorMerge
            get() = LabelColorMerge(
                buttons.entries.first { buttonGroup.isSelected(it.value.model) }.key,
                panel.value
            )

        init {
            for (type in LabelColorMergeType.values()) {
                val typeLabel = convertMergeTypeToString(type) ?: continue
                val button = CRadioButton(typeLabel)
                // Clicking a button enables the colour combo only for USE_SPECIFIED, which keeps
                // the combo in step with the radio choice.
                button.addOnAction {
                    if (type == LabelColorMergeType.USE_SPECIFIED) {
                        setCustomEnabled(true)
                    } else {

                        setCustomEnabled(false)
                    }
                }

                buttons[type] = button
                buttonGroup.add(button)
            }

            box.apply {
                // Buttons are added in the order that EntryOrdinalComparator gives the map
                // entries, not in HashMap iteration order.
                for (button in buttons.entries.sortedWith(EntryOrdinalComparator())) {
                    // The USE_SPECIFIED button shares a row with the colour combo, so the colour
                    // sits next to the option that uses it.
                    if (button.key == LabelColorMergeType.USE_SPECIFIED) {
                        val hbox = CHBox().apply {
                            spacing = 10
                            +button.value
                            +panel.component
                        }
                        +hbox
                        continue
                    }

                    +button.value
                }
            }
        }

        fun setCustomEnabled(enabled: Boolean) {
            panel.component.setEnabled(enabled)
        }

        override fun setValue(value: LabelColorMerge) {
            // If value.mergeType has no button because its label resolved to null, the group's
            // selection is left as it was.
            val button: CRadioButton? = buttons[value.mergeType]
            if (button != null)
                buttonGroup.setSelected(button.model, true)

            panel.setValue(value.specifiedColor)
            // The enabled state is set from the value itself here, not from a button action.
            when (value.mergeType) {
                LabelColorMergeType.USE_SPECIFIED -> setCustomEnabled(true)
                else -> setCustomEnabled(false)
            }
        }
    }

    /**
     * Combo box of label colours: the entries of LabelColorSettings.onColorChanged plus a final
     * CUSTOM entry that opens a colour chooser. selectedOption remembers the last accepted entry
     * so that a cancelled chooser can restore the combo, and customColor holds the chosen custom
     * colour.
     */
    private class ColorOptionField(
        name: String,
        tooltipText: String,
        toValue: (TemplateMergeSetting) -> CLabelColor
    ) : BaseOptionField<CLabelColor>(name, tooltipText, toValue) {
        /**
         * toMutableList copies the list, so adding the CUSTOM entry leaves
         * LabelColorSettings.onColorChanged unchanged.
         */
        private val options = LabelColorSettings.onColorChanged.toMutableList().apply {
            add(
                LabelColorSettings.LabelColorEntry(
                    CLabelColorType.CUSTOM,
                    DialogText.format(Messages.translate("CUB3-3089"))
                )
            )
        }
        private val comboBox = CComboBox2(options).apply {
            setOnSelected(this@ColorOptionField::onOptionSelected)
        }

        val component: CWidget
            get() = comboBox

        /**
         * Built anew on each read: labelType comes from the selected entry, or from the first
         * option when nothing is selected, and customizedColor is always the stored customColor
         * whatever the type.
         */
        val value: CLabelColor
            get() = CLabelColor().also {
                val option = (comboBox.selectedItem ?: options.first()).color
                it.labelType = option
                it.customizedColor = customColor
            }

        private var customColor = CColor.defaultColor()
        /**
         * Starts at the first entry; it changes when a non-custom entry is picked or a custom
         * colour is accepted.
         */
        private var selectedOption = options.first()

        /**
         * When no option matches value.labelType, null is passed. selectedOption is not updated
         * here.
         */
        override fun setValue(value: CLabelColor) {
            comboBox.setSelectedItem(
                options.firstOrNull { it.color == value.labelType },
                false
            )
            customColor = value.customizedColor
        }

        private fun onOptionSelected(option: LabelColorSettings.LabelColorEntry?) {
            // Null selections are ignored, and CUSTOM updates selectedOption only after the
            // chooser returns a colour.
            when (option?.color) {
                CLabelColorType.CUSTOM -> chooseCustomColor(option)
                null -> {}
                else -> selectedOption = option
            }
        }

        private fun chooseCustomColor(option: LabelColorSettings.LabelColorEntry) {
            // Opens a modal chooser without alpha, starting from the current customColor. The let
            // block ends in an assignment and so yields Unit, which is non-null; the run branch
            // therefore runs only when the chooser returns null, and it reselects selectedOption
            // to undo the CUSTOM pick.
            CColorChooser.showModalColorDialog(
                owner = null,
                initialColor = customColor,
                title = Messages.translate("CUB3-3088"),
                useAlpha = false,
            )?.let {
                customColor = it
                selectedOption = option
            } ?: run {
                comboBox.setSelectedItem(
                    selectedOption,
                    false,
                )
            }
        }
    }

    /**
     * Owns the seven fields and lays them out: three radio groups first, then a titled box that
     * groups the four label-colour fields.
     */
    private class MergeSettingsPanel {
        private val rootBox = CVBox().apply {
            spacing = 10
            padding = CInsets(6)
        }

        private val idMergeTypeField = IdMergeTypeField()
        private val skipRenameField = SkipRenameField()
        private val nodeMergeField = SkipRenameOptionField()
        private val parameterGroupField = MergeTypeField(
            Messages.translate("CUB3-3277"),
            "",
            { it.parameterGroupLabelColorMergeSetting },
            { Labels.resolve(MergeTarget.PARAMETER_GROUP, it) }
        )
        private val partField = MergeTypeField(
            Messages.translate("CUB3-0080"),
            "",
            { it.partLabelColorMergeSetting },
            { Labels.resolve(MergeTarget.PART, it) }
        )
        private val deformerField = MergeTypeField(
            Messages.translate("CUB3-0300"),
            "",
            { it.deformerLabelColorMergeSetting },
            { Labels.resolve(MergeTarget.DEFORMER, it) }
        )
        private val artMeshField = MergeTypeField(
            Messages.translate("CUB3-1336"),
            "",
            { it.artMeshLabelColorMergeSetting },
            { Labels.resolve(MergeTarget.ART_MESH, it) }
        )

        val component: CWidget
            get() = rootBox

        init {
            rootBox.apply {
                +idMergeTypeField.component
                +skipRenameField.component
                +nodeMergeField.component

                val labelGroupBox = CVBox().apply {
                    padding = CInsets(2)
                    border = CTitledBorder(Messages.translate("CUB3-3080"))
                    toolTipText = Messages.translate("CUB3-3908")
                }

                labelGroupBox.apply {
                    +parameterGroupField.component
                    +partField.component
                    +deformerField.component
                    +artMeshField.component
                }

                +labelGroupBox
            }
        }

        /**
         * Loads each of the seven properties of setting into its field; this must run before
         * buildResult so that every radio group has a selection.
         */
        fun applyValues(setting: TemplateMergeSetting) {
            idMergeTypeField.applyFrom(setting)
            skipRenameField.applyFrom(setting)
            nodeMergeField.applyFrom(setting)

            parameterGroupField.applyFrom(setting)
            partField.applyFrom(setting)
            deformerField.applyFrom(setting)
            artMeshField.applyFrom(setting)
        }

        fun buildResult(): TemplateMergeSetting {
            // The arguments are positional, so their order must match the TemplateMergeSetting
            // constructor and the property each field reads in applyValues.
            return TemplateMergeSetting(
                idMergeTypeField.selectedValue,
                skipRenameField.selectedValue,
                nodeMergeField.selectedValue,
                parameterGroupField.selectedValue,
                partField.selectedValue,
                deformerField.selectedValue,
                artMeshField.selectedValue
            )
        }

        /**
         * Tells Labels.resolve which label-colour group a button label is for.
         */
        enum class MergeTarget {
            PARAMETER_GROUP,
            PART,
            DEFORMER,
            ART_MESH,
        }

        private object Labels {
            /**
             * Translated once, when Labels is first used, and shared by all four MergeTypeFields.
             */
            val useOriginal = Messages.translate("CUB3-3880")
            val useTemplate = Messages.translate("CUB3-3879")
            val useSpecified = Messages.translate("CUB3-3909")

            /**
             * Returns null to hide a type: USE_ORIGINAL is offered only for ART_MESH, while
             * USE_TEMPLATE and USE_SPECIFIED are offered for every target. The when has no else
             * branch, so it covers every LabelColorMergeType value.
             */
            fun resolve(target: MergeTarget, type: LabelColorMergeType): String? {
                return when (type) {
                    LabelColorMergeType.USE_ORIGINAL ->
                        if (target == MergeTarget.ART_MESH) useOriginal else null
                    LabelColorMergeType.USE_TEMPLATE -> useTemplate
                    LabelColorMergeType.USE_SPECIFIED -> useSpecified
                }
            }
        }
    }
}
