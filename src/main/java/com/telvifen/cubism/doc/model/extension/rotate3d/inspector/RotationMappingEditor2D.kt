/*
 * Shows a modal-style dialog that edits a list of X/Y rotation parameter pairs through an
 * inspector panel. showDialog turns each pair in mappings into a RotateParameterWrapper holding
 * two MappingEntry objects, hands them to the shared inspector, and opens the dialog. Each
 * MappingEntryUiFactory lets the user enable an axis and pick a non-morph-target parameter from
 * the current modeling document. Pressing OK converts the wrappers back into pairs, writing an
 * empty guid for any disabled axis, then stores them in mappings and sets changed, which
 * showDialog returns.
 */
package com.telvifen.cubism.doc.model.extension.rotate3d.inspector

import app.text.Messages
import com.telvifen.cubism.doc.model.id.StandardParameterIds2
import com.telvifen.cubism.doc.model.param.CParameterSource
import com.telvifen.cubism.doc.model.param.group.CParameterGroup
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.inspector.AInspectableObject
import com.telvifen.inspector.AInspectableUiFactory
import com.telvifen.inspector.CInspectableObjectDef
import com.telvifen.inspector.ICInspector
import com.telvifen.inspector.InspectableClass
import com.telvifen.inspector.InspectorFactory
import com.telvifen.inspector.InspectorPanel
import com.telvifen.inspector.InspectorStyle
import com.telvifen.type.CParameterGuid
import com.telvifen.ui.border.CEmptyBorder
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.layout.FillPolicy
import com.telvifen.ui.control.CCheckBox
import com.telvifen.ui.control.CComboBox2
import com.telvifen.ui.event.AdjustmentPhase
import com.telvifen.ui.window.AppDialog
import com.telvifen.ui.window.CWindow
import com.telvifen.ui.window.WindowRegistry
import com.telvifen.ui.window.WindowShowHelper
import java.awt.Component
import java.awt.Window
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.ListCellRenderer

/**
 * 回転パラメータの対応付けを設定するエディタ
 */
internal class RotationMappingEditor2D(
    val pack: CECompletePack,
    private val comp: Component?
) {

    /**
     * One axis of a mapping; inner so its UI factory can reach pack for the current document.
     */
    @InspectableClass
    inner class MappingEntry : AInspectableObject() {
        /** このマッピングが有効か。 */
        var isEnabled: Boolean = false
        /**
         * Kept even while disabled, so re-enabling restores the last chosen parameter; an empty
         * guid means none.
         */
        var paramGuid: CParameterGuid = CParameterGuid.empty()

        override fun createInspectableUi(): MappingEntryUiFactory {
            return MappingEntryUiFactory()
        }
    }

    @InspectableClass
    inner class MappingEntryUiFactory : AInspectableUiFactory<MappingEntry>() {
        /**
         * Width is set to the minimum label width so the check box lines up with other inspector
         * labels.
         */
        val isEnabledCheckBox = CCheckBox()
            .apply {
                prefWidth = InspectorStyle.minLabelWidth
                addOnAction { onIsEnabledCheckBoxClicked() }
            }

        val parameterComboBox = CComboBox2<CParameterSource>()
            .apply {
                // A single JLabel is reused for every cell; a null value gives null text, i.e. an
                // empty cell.
                jComboBox.renderer = object : ListCellRenderer<CParameterSource?> {
                    private val label = JLabel()
                    override fun getListCellRendererComponent(
                        list: JList<out CParameterSource?>?,
                        value: CParameterSource?,
                        index: Int,
                        isSelected: Boolean,
                        cellHasFocus: Boolean
                    ): Component {
                        // With no list the label is hidden, so nothing is drawn for that call.
                        label.isVisible = list != null
                        label.text = value?.nameOrShortIdString
                        label.foreground = if (isSelected) list?.selectionForeground else list?.foreground
                        label.background = if (isSelected) list?.selectionBackground else list?.background
                        return label
                    }
                }
                setOnSelected { onsParameterComboBoxSelectionChanged() }
            }

        override val widget = CHBox().apply {
            +isEnabledCheckBox
            +parameterComboBox
            // Only the combo box stretches, so extra width goes to the parameter list.
            setHgrow(parameterComboBox, FillPolicy.ALWAYS)
        }

        /**
         * Rebuilds the combo model on every refresh so it follows the document's current
         * parameters; throws if the current document is not a modeling document.
         */
        override fun updateWidget() {
            val doc = pack.currentDoc as? CModelingDocument ?: throw IllegalStateException()
            val modelSource = doc.modelSource
            // The first selected entry is the reference that all other selected entries are
            // compared against.
            val singleModel = values.firstOrNull()

            isEnabledCheckBox.text = inspector.valueName
            // Tri-state: all agree gives that value, otherwise null; e.g. one enabled and one
            // disabled entry give null, which later disables the combo box.
            isEnabledCheckBox.isChecked = if (values.all { it.isEnabled == singleModel?.isEnabled }) singleModel?.isEnabled else null

            // コンボボックスモデリング
            val paramSourceList = arrayListOf<CParameterSource>()
            // Depth-first, so the list follows the group tree order.
            flattenParameters(modelSource.rootParameterGroup, paramSourceList)

            parameterComboBox.model = CComboBox2.ListModel(paramSourceList)

            // コンボボックスの選択値を設定
            val sourceSet = modelSource.parameterSourceSet
            // Looked up in the whole parameter source set, not the flattened list; an empty or
            // unknown guid leaves no selection.
            parameterComboBox.selectedItem = sourceSet.sources.firstOrNull { it.guid == singleModel?.paramGuid }

            // Highlight color when the selected values differ
            parameterComboBox.jComponent.foreground = if (values.all { it.paramGuid == singleModel?.paramGuid }) {
                InspectorStyle.bgColorDark.jColor
            } else {
                InspectorStyle.bgColorAccent.jColor
            }

            // コンボボックスの有効・無効設定
            parameterComboBox.isEnabled = isEnabledCheckBox.isChecked == true
        }

        /**
         * Writes the check state to every selected entry between the begin and change events, so
         * the edit counts as one step; paramGuid is left untouched.
         */
        private fun onIsEnabledCheckBoxClicked() {
            parameterComboBox.isEnabled = isEnabledCheckBox.isChecked == true
            inspector.fireBeginEditEventOfInspectableObject(AdjustmentPhase.UPDATED_DIRECTLY)
            for (value in values) {
                value.isEnabled = isEnabledCheckBox.isChecked == true
            }
            inspector.fireChangeEventOfInspectableObject(AdjustmentPhase.UPDATED_DIRECTLY)
        }

        /**
         * When the axis is unchecked, every selected entry gets the empty guid instead of the
         * chosen item.
         */
        private fun onsParameterComboBoxSelectionChanged() {
            val sourceOrNull = if (isEnabledCheckBox.isChecked == true) {
                parameterComboBox.selectedItem
            } else {
                null
            }

            inspector.fireBeginEditEventOfInspectableObject(AdjustmentPhase.UPDATED_DIRECTLY)
            for (value in values) {
                value.paramGuid = sourceOrNull?.guid ?: CParameterGuid.empty()
            }
            inspector.fireChangeEventOfInspectableObject(AdjustmentPhase.UPDATED_DIRECTLY)
        }

        /**
         * Skips morph-target parameters and ignores children that are neither groups nor parameter
         * sources.
         */
        private fun flattenParameters(
            group: CParameterGroup,
            destArray: ArrayList<CParameterSource>
        ) {
            for (entry in group.children) {
                when (entry) {
                    is CParameterGroup -> flattenParameters(entry, destArray)
                    is CParameterSource -> {
                        if (entry.isMorphTarget.not()) {
                            // モーフターゲットのパラメータは追加しない
                            destArray.add(entry)
                        }
                    }
                }
            }
        }
    }

    /**
     * One X/Y pair as edited in the inspector; order puts X first, and hideLabel leaves the label
     * to the check box text.
     */
    @InspectableClass
    inner class RotateParameterWrapper {

        @CInspectableObjectDef(name = "##CUB3-3842", hideLabel = true, order = 1)
        val xRotation: MappingEntry = MappingEntry()

        @CInspectableObjectDef(name = "##CUB3-3843", hideLabel = true, order = 2)
        val yRotation: MappingEntry = MappingEntry()

    }

    /**
     * Built once for the wrapper type; the !! throws if the factory cannot create an inspector for
     * it.
     */
    private val inspector: ICInspector<RotateParameterWrapper> =
        InspectorFactory.createInspectorForType(RotateParameterWrapper::class.java, maxHierarchyDepth = 3)!! as ICInspector<RotateParameterWrapper>

    /**
     * Created once and reused by every dialog that buildDialog makes.
     */
    private val panel = InspectorPanel()
        .apply {
            addInspector(inspector)
            refresh()
            widget.prefWidth = 350
            widget.prefHeight = 70
            widget.border = CEmptyBorder(4, 10, 4, 10)
        }

    /**
     * Reset by showDialog and set only by the OK condition, so it tells whether OK was pressed.
     */
    private var changed = false

    /**
     * Input and output of the dialog: each pair is (X guid, Y guid), and an empty guid means that
     * axis is off.
     */
    var mappings = emptyList<Pair<CParameterGuid, CParameterGuid>>()

    private fun buildDialog(cwindow: CWindow?): AppDialog {
        val builder = AppDialog.Builder(cwindow)
        builder.setTitle(Messages.translate("CUB3-3844"))
        // Builds one pair per wrapper in inspector order, so mappings keeps the same length and
        // order it had when shown; returning true lets the dialog close.
        builder.setOkCondition {
            val newMappings = arrayListOf<Pair<CParameterGuid, CParameterGuid>>()
            for (value in inspector.getCurValues) {

                val xGuid = if (value.xRotation.isEnabled) {
                    value.xRotation.paramGuid
                } else {
                    CParameterGuid.empty()
                }
                val yGuid = if (value.yRotation.isEnabled) {
                    value.yRotation.paramGuid
                } else {
                    CParameterGuid.empty()
                }
                newMappings.add(Pair(xGuid, yGuid))
            }

            mappings = newMappings
            changed = true
            true
        }
        // Closing without OK leaves mappings and changed as they were.
        builder.setCloseCondition { true }
        val dialog = builder.build()

        dialog.mainWidget = CHBox().apply {
            +panel.widget
        }

        // Clears the borders of the template pane's direct children that are JComponents.
        for (component in dialog.templatePane.jComponent.components) {
            val panel = component as? JComponent ?: continue
            panel.border = BorderFactory.createEmptyBorder()
        }

        dialog.pack()
        return dialog
    }

    /**
     * Walks up the parent chain; returns null if the component is null or has no Window ancestor.
     */
    private fun windowOf(component: Component?): Window? {
        var comp: Component? = component
        while (comp != null) {
            when (comp) {
                is Window -> return comp
                else -> comp = comp.parent
            }
        }
        return null
    }

    /**
     * The result is whatever changed holds once WindowShowHelper.show returns.
     */
    fun showDialog(): Boolean {
        val paramPairs = arrayListOf<RotateParameterWrapper>()
        for (pair in mappings) {
            val wrapper = RotateParameterWrapper()
            // For a pair (G1, empty), X is enabled with G1 and Y is disabled but preset to the
            // standard angle Y parameter, so ticking Y shows a default.
            wrapper.xRotation.isEnabled = pair.first != CParameterGuid.empty()
            wrapper.xRotation.paramGuid =
                if (wrapper.xRotation.isEnabled) pair.first else findParameterGuid(StandardParameterIds2.angleX.idString)
            wrapper.yRotation.isEnabled = pair.second != CParameterGuid.empty()
            wrapper.yRotation.paramGuid =
                if (wrapper.yRotation.isEnabled) pair.second else findParameterGuid(StandardParameterIds2.angleY.idString)
            paramPairs.add(wrapper)
        }
        // An empty mappings list gives the inspector no values to edit.
        inspector.setValueList(paramPairs)
        changed = false

        // Null when comp has no window or the registry does not know it; the builder then gets a
        // null parent.
        val cwindow = windowOf(comp)?.let { WindowRegistry.findWindow(it) }
        val dialog = buildDialog(cwindow).dialog.jDialog
        dialog.setLocationRelativeTo(comp)
        WindowShowHelper.show(dialog)

        return changed
    }

    /**
     * Returns the guid of the first source with that id string, or the empty guid if none matches;
     * throws if the current document is not a modeling document.
     */
    private fun findParameterGuid(idString: String): CParameterGuid {
        val doc = pack.currentDoc as? CModelingDocument ?: throw IllegalStateException()
        val sourceSet = doc.modelSource.parameterSourceSet

        val source = sourceSet.sources.firstOrNull { it.id.idString == idString }

        return source?.guid ?: CParameterGuid.empty()
    }
}
