/*
 * Builds and runs the Swing editor for the physics settings of the active document's model. The
 * root scroll pane's viewport holds a setting combo box with add, delete and rename buttons above
 * a tabbed pane with input, vertex and output tables and a normalization page. PhysicsDataAccessor
 * resolves every value through viewerPanel.activeDocument on each read, and table rows are matched
 * to physics objects by the guid kept in each table's hidden column 0. Changes come from dialogs,
 * in-place cell edits seen by TableModelListeners, and drag-and-drop reorders in
 * RowTransferHandler. Most of them record an undo edit first, then change the objects and rows,
 * then call markModified and, for many vertex and output changes, updatePhysicsSettings. Applying
 * an undo edit rebuilds the whole viewport, so only the parameter combo cache and the current
 * onSelectionChanged handler persist across rebuilds.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer.physics

import com.telvifen.cubism.doc.gameData.physics.CPhysicsController
import com.telvifen.cubism.doc.gameData.physics.CPhysicsController.CPhysicsSourceType
import com.telvifen.cubism.doc.gameData.physics.CPhysicsInput
import com.telvifen.cubism.doc.gameData.physics.CPhysicsOutput
import com.telvifen.cubism.doc.gameData.physics.CPhysicsSettingsSource
import com.telvifen.cubism.doc.gameData.physics.CPhysicsSettingsSourceSet
import com.telvifen.cubism.doc.gameData.physics.CPhysicsVertex
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.ModelHandler
import com.telvifen.cubism.doc.model.param.CParameter
import com.telvifen.cubism.doc.modeling.ui.viewer.ViewerUI_Panel
import com.telvifen.type.CArrayList
import com.telvifen.type.CInsets
import com.telvifen.type.CParameterGuid
import com.telvifen.type.CPhysicsDataGuid
import com.telvifen.type.CPhysicsSettingsGuid
import com.telvifen.ui.CWidget
import com.telvifen.ui.border.CEmptyBorder
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CScrollPane
import com.telvifen.ui.container.CSpacer
import com.telvifen.ui.container.CTabbedPane
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.control.CButton
import com.telvifen.ui.control.CCheckBox
import com.telvifen.ui.control.CComboBox
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.control.CSlidableFloat
import com.telvifen.ui.control.CSlidableInt
import com.telvifen.ui.control.CTextField
import com.telvifen.ui.window.OkCancelDialog
import jp.lanlanex.util.DebugFlags
import com.telvifen.util.GuiUtils
import com.telvifen.util.UUOption
import com.telvifen.util.log.AppLogger
import app.text.Messages
import java.awt.Color
import java.awt.Component
import java.awt.Cursor
import java.awt.Dialog
import java.awt.Dimension
import java.awt.Window
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.event.ActionEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import java.util.Vector
import javax.activation.ActivationDataFlavor
import javax.activation.DataHandler
import javax.swing.AbstractAction
import javax.swing.Action
import javax.swing.DropMode
import javax.swing.GroupLayout
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JPopupMenu
import javax.swing.JTable
import javax.swing.ListSelectionModel
import javax.swing.MutableComboBoxModel
import javax.swing.SwingConstants
import javax.swing.TransferHandler
import javax.swing.event.ChangeEvent
import javax.swing.event.TableModelEvent
import javax.swing.table.DefaultTableCellRenderer
import javax.swing.table.DefaultTableModel
import javax.swing.table.TableModel
import kotlin.math.abs
import kotlin.math.max

/** Physics settings panel of the modeling viewer. */
class PhysicsPanel(
    val viewerPanel: ViewerUI_Panel,
) {
    /** Accessor for physics-related data. */
    private val dataAccessor: PhysicsDataAccessor = PhysicsDataAccessor()

    /** Factory for the physics editor panels. */
    private val panelBuilder: PhysicsEditorPanels = PhysicsEditorPanels()

    /** The root widget of the panel. */
    var widget: CWidget = createPanel()
        /**
         * Assigned once, during construction, from createPanel. Property initializers run in
         * declaration order, so dataAccessor and panelBuilder already exist when createPanel uses
         * them; declaring widget above them would make createPanel read uninitialized fields.
         * refreshViewport and refreshViewportAndPhysics only swap the viewport view inside this
         * scroll pane, which is why they cast it back to CScrollPane.
         */
        private set

    /** Adds an undo/redo record for the physics setting set. */
    fun addPhysicsSettingSetEdit() {
        // Without a physics setting set on the current model source, nothing is pushed to the undo
        // manager and no callback is registered.
        val set = dataAccessor.physicsSettingSourceSet ?: return

        // The callers in this class invoke this method before they add, remove or rename a
        // setting, so the edit is built while the set still holds its earlier state.
        val edit = PhysicsSettingSetEdit(set)
        // The undo manager belongs to the active document, so edits land in the history of
        // whichever document is active at the time of the call.
        viewerPanel.activeDocument.physicsUndoManager().addEdit(edit)

        // The callback is attached after the edit is registered; when the edit reports that it was
        // applied, the whole settings panel is rebuilt from the set, so the combo box and tabs
        // match the restored settings.
        edit.setOnApplied { refreshViewport() }
    }

    /** Adds an undo/redo record for the physics settings that are being edited. */
    fun addPhysicsSettingEdit() {
        // Both a selected setting and the set must exist; when the stored selection is null or
        // names no setting, no edit is recorded and the caller's change goes ahead without one.
        val source = dataAccessor.selectedSettingsSource ?: return

        val set = dataAccessor.physicsSettingSourceSet ?: return

        val edit = PhysicsSettingEdit(source, set)
        viewerPanel.activeDocument.physicsUndoManager().addEdit(edit)

        // Unlike the set-level edit, applying this one also calls updatePhysicsSettings on
        // whatever setting is selected after the rebuild, so that setting processes the restored
        // vertices, inputs and outputs.
        edit.setOnApplied { refreshViewportAndPhysics() }
    }

    /** The data the panel edits. */
    fun dataAccessorOf(): PhysicsDataAccessor = dataAccessor

    /** The undo record of the selected setting, taken before a table edit changes it. */
    val messageLabel: Unit
        get() = addPhysicsSettingEdit()

    /** Takes the undo record of the set of settings before a dialog changes it; the dialog may then close. */
    fun isCloseAllowed(): Boolean {
        // Records an undo edit of the whole set as a side effect and then permits closing in every
        // case; the edit is recorded whether or not the dialog goes on to change anything.
        addPhysicsSettingSetEdit()
        return true
    }

    /** The data of the panel in the form the table actions read it ([getContext]). */
    inner class PhysicsContext {
        /**
         * Each getter forwards to the panel's dataAccessor on every call, so a context created
         * earlier still reports the current document's model and the currently selected setting
         * rather than values captured at creation.
         */
        fun getModel(): CModel? = dataAccessor.model
        fun getModelHandler(): ModelHandler? = dataAccessor.modelHandler
        fun getSourceSet(): CPhysicsSettingsSourceSet? = dataAccessor.physicsSettingSourceSet
        fun getVertices(): CArrayList<CPhysicsVertex>? = dataAccessor.vertices
        fun getOutputs(): CArrayList<CPhysicsOutput>? = dataAccessor.outputs

        /** The lists of the selected setting changed: the simulation takes them up. */
        fun applyListChanges() = dataAccessor.updatePhysicsSettings()

        /**
         * Only updates the document's last-modified time through markModified; no undo edit is
         * recorded here.
         */
        fun notifyChanged() = dataAccessor.markModified()
    }

    /** Notifies the panel of a selection change from the viewer. */
    fun notifySelection(item: Any?) {
        // The actual reaction depends on the onSelectionChanged handler that the most recently
        // built outputs tab installed; before any outputs tab exists the handler does nothing.
        panelBuilder.applySelection(item)
    }

    /**
     * Returns the [CWidget] that is passed to the main widget.
     *
     * @param name the component name of the panel
     * @return [CWidget]
     */
    private fun createPanel(name: String = "PhysicsPanel"): CWidget {
        // The debug line reads the model source before any widget is built; the name is logged as
        // null when no model source is loaded.
        if (DebugFlags.instance.isLogEnabled()) {
            val source = dataAccessor.modelSource

            AppLogger.instance.debug(" createPanel() : ${source?.name}")
        }

        // The outer scroll pane becomes the panel's root widget and is kept for the panel's whole
        // life; refreshViewport replaces its viewport view wholesale, so nothing inside the
        // viewport survives a rebuild.
        val panel = CScrollPane().apply {
            setName(name)
            setBorder(CEmptyBorder(0, 0))
            setPadding(CInsets(1, 0, 0, 0))
            setMargin(CInsets(0))
            jScrollPane.setWheelScrollingEnabled(true)

            // createSettingsPanel returns a box that itself contains another CScrollPane, so the
            // tabs sit in a scroll pane nested inside this one.
            setViewportView(panelBuilder.createSettingsPanel())
        }

        return panel
    }

    /** Rebuilds the contents of the scroll pane's viewport. */
    private fun refreshViewport() {
        (widget as CScrollPane).setViewportView(panelBuilder.createSettingsPanel())
    }

    /** Rebuilds the contents of the viewport and refreshes physics settings. */
    private fun refreshViewportAndPhysics() {
        (widget as CScrollPane).setViewportView(panelBuilder.createSettingsPanel())
        // Runs after the new viewport is built; createSettingsPanel already calls
        // updatePhysicsSettings once while building, so this path updates the selected setting
        // twice.
        dataAccessor.updatePhysicsSettings()
    }

    /** Accessor for physics-related data. */
    inner class PhysicsDataAccessor {
        /** The current [CModel]. */
        val model: CModel?
            get() = viewerPanel.activeDocument.modelData.model

        /** The [CModelSource] of the current model. */
        val modelSource: CModelSource?
            get() = viewerPanel.activeDocument.modelSource

        /** Marks that the physics settings have been modified. */
        fun markModified() {
            // When the model source has no document the call is skipped and no modification time
            // is set.
            val doc = viewerPanel.activeDocument.modelSource.document

            doc?.updateLastModifiedTime()
        }

        /** The [CPhysicsSettingsSourceSet] of the current model source. */
        val physicsSettingSourceSet: CPhysicsSettingsSourceSet?
            get() = modelSource?.physicsSettingsSourceSet

        /** The selected physics setting. */
        val selectedSettingsSource: CPhysicsSettingsSource?
            get() {
                // The stored selection is a guid; a missing set or a null guid gives null at once,
                // and the lookup below gives null as well when no setting in the set has that
                // guid, which deleteSetting's null check also relies on.
                val selectedId = physicsSettingSourceSet?.selectedPhysicsSetting ?: return null

                // The set is resolved again through activeDocument, so both reads see the same set
                // as long as the active document does not change between them.
                return physicsSettingSourceSet?.get(selectedId)
            }

        /** All [CParameter] of the current model. */
        val parameters: List<CParameter>?
            get() = model?.parameterSet?.parameters

        /**
         * Finds a [CParameter] of the current model.
         *
         * @param id guid of the [CParameter]
         * @return [CParameter]
         */
        fun findParameter(id: CParameterGuid?): CParameter? {
            // A null id returns null without scanning.
            if (id == null) return null

            // Linear scan by guid over every parameter of the current model; no model or no
            // parameter set yields null, and when several parameters share a guid the first one in
            // list order wins.
            val list = parameters ?: return null

            return list.firstOrNull { it.guid == id }
        }

        /** The [ModelHandler] of the [CModelSource]. */
        val modelHandler: ModelHandler?
            get() = modelSource?.handler

        /** All [CPhysicsVertex] of the selected setting. */
        val vertices: CArrayList<CPhysicsVertex>?
            get() = selectedSettingsSource?.vertices

        /** All [CPhysicsInput] of the selected setting. */
        val inputs: CArrayList<CPhysicsInput>?
            get() = selectedSettingsSource?.inputs

        /** All [CPhysicsOutput] of the selected setting. */
        val outputs: CArrayList<CPhysicsOutput>?
            get() = selectedSettingsSource?.outputs

        /** Requests the selected physics setting to update itself. */
        fun updatePhysicsSettings() {
            // Does nothing when no setting is selected; every vertex, output and reorder path in
            // this class that calls it therefore has no effect without a selection.
            selectedSettingsSource?.updatePhysicsSettings()
        }

        /**
         * inputList, outputList, updatePhysics and notifyChanged are plain aliases of inputs,
         * outputs, updatePhysicsSettings and markModified and add no behavior of their own.
         */
        fun inputList(): CArrayList<CPhysicsInput>? = inputs

        fun outputList(): CArrayList<CPhysicsOutput>? = outputs

        fun updatePhysics() = updatePhysicsSettings()

        fun notifyChanged() = markModified()

        /** Resets the value boundary of [CPhysicsOutput]. */
        fun resetOutputLimits() {
            // Only the outputs of the selected setting are touched, and nothing happens without a
            // selection. No undo edit is recorded here; normalizeOutputs records one itself before
            // calling this.
            val outputs = outputs ?: return

            for (output in outputs) {
                // Both bounds go back to zero; normalizeOutputs treats a zero total of these
                // bounds as nothing to normalize, and roundOutputScales skips any output whose
                // larger bound is zero.
                output.valueBelowMinimum = 0f
                output.valueExceededMaximum = 0f
            }
        }
    }

    /** Factory for the physics editor panels. */
    inner class PhysicsEditorPanels {
        /**
         * Cache of parameter combo items. createParameterCombo fills it only while it is empty and
         * every later dialog of this PhysicsEditorPanels, across panel rebuilds, builds its combo
         * from the same list.
         */
        private var parameters = ArrayList<ParameterComboItem>()

        /**
         * Handler for viewer selection notifications. It starts as a no-op and createOutputsTab
         * replaces it each time an outputs tab is built, so only the most recently built outputs
         * table reacts to applySelection.
         */
        private var onSelectionChanged: (Any?) -> Unit = { _ -> }

        /** Generates the settings panel. */
        fun createSettingsPanel(): CWidget {
            // mainPanel shows the tabbed pane of the selected setting; switching settings replaces
            // only its viewport view, while the combo box and buttons above it stay in place.
            val mainPanel = CScrollPane().apply {
                jScrollPane.setWheelScrollingEnabled(true)
            }

            /* Tab component */
            var tabbedPane = createTabbedPane()

            /* Add, delete and rename buttons */
            val addButton = CButton(Messages.instance.translate("CUBI-0994"))
            val deleteButton = CButton(Messages.instance.translate("CUBI-0135"))
            val renameButton = CButton(Messages.instance.translate("CUBI-0598"))

            /* Combo box for switching the physics setting */
            val settingCombo = createSettingCombo {
                // Runs once inside createSettingCombo when the stored selection is found, and
                // again on every combo action. Each run builds a fresh tabbed pane from the
                // current selection and puts it into mainPanel; when no setting is selected
                // createTabbedPane returns null and mainPanel keeps its previous view.
                tabbedPane = createTabbedPane()
                tabbedPane?.let { mainPanel.setViewportView(it) }
            }

            /* Button behavior */
            addButton.addOnAction { _ -> addSetting(settingCombo) }
            deleteButton.addOnAction { _ -> deleteSetting(settingCombo) }
            renameButton.addOnAction { _ -> renameSetting(settingCombo) }

            // Asks the selected setting to update once per panel build, before the panel is
            // returned; without a selection this does nothing.
            dataAccessor.updatePhysicsSettings()

            // Vertical stack: a row with the setting combo and the three buttons separated by
            // fixed spacers, then mainPanel with the tabs, each part preceded by an 8-unit spacer.
            val wrapper = CVBox().apply {
                +CSpacer(8)

                +CHBox().apply {
                    +CSpacer(4)
                    +CHBox().apply { setJComponent(settingCombo) }
                    +CSpacer(8)
                    +addButton
                    +CSpacer(8)
                    +deleteButton
                    +CSpacer(8)
                    +renameButton
                }

                +CSpacer(8)
                +mainPanel
            }

            return wrapper
        }

        /**
         * Handles a selection notification from the viewer.
         *
         * When the item is the [CPhysicsDataGuid] of an existing output, it is passed to the selection handler;
         * otherwise the handler receives null.
         *
         * @param item selected item
         */
        fun applySelection(item: Any?) {
            // The type check already rules out null. Only a guid that belongs to an output of the
            // selected setting is forwarded; any other value, including a guid of an input or
            // vertex, leads to the handler receiving null.
            if (item != null && item is CPhysicsDataGuid) {
                val guid = item

                // The comparison with true turns the null from a missing outputs list into false,
                // so with no selected setting the handler receives null.
                if (dataAccessor.outputs?.any { it.guid == guid } == true) {
                    onSelectionChanged(item)

                    return
                }
            }

            // With null, the outputs tab handler still copies the current boundary values into its
            // table but selects no row; resetOutputs and normalizeOutputs rely on this to refresh
            // those columns.
            onSelectionChanged(null)
        }

        /**
         * Generates the combo box for switching [CPhysicsSettingsSource].
         *
         * @param additional function run when the selected setting changes
         * @return the combo box
         */
        private fun createSettingCombo(additional: () -> Unit): JComboBox<MutableComboBoxModel<PhysicsSettingItem>> {
            // The declared element type is not what the combo holds: PhysicsSettingItem values are
            // added through a cast of the model below, and every reader in this class casts the
            // items back to PhysicsSettingItem.
            val settingCombo: JComboBox<MutableComboBoxModel<PhysicsSettingItem>> = JComboBox<MutableComboBoxModel<PhysicsSettingItem>>()

            // Only the width is fixed to comboWidth; the height stays at the combo's own preferred
            // height.
            settingCombo.setPreferredSize(Dimension(comboWidth, settingCombo.getPreferredSize().height))

            // Items are added in the set's source order, so combo index i stands for source i; the
            // action listener below depends on this when it looks up the setting by selectedIndex.
            // The default JComboBox model is a DefaultComboBoxModel, which is mutable, so the cast
            // succeeds.
            dataAccessor.physicsSettingSourceSet?.sources?.forEach {
                (settingCombo.model as? MutableComboBoxModel<PhysicsSettingItem>)?.addElement(PhysicsSettingItem(it.guid, it.name))
            }

            // DefaultComboBoxModel selects the first element added, so the combo already shows the
            // first setting here even when no selection is stored; no listener is attached yet, so
            // that selection is not written back to the set.
            val selectedGuid = dataAccessor.physicsSettingSourceSet?.selectedPhysicsSetting

            // When a stored selection exists, its item is selected and additional runs once so the
            // tabs of that setting appear. The action listener is attached only afterwards, so
            // this setSelectedIndex does not reach it.
            if (selectedGuid != null) {
                // Half-open range over every model index; an empty combo skips the loop and leaves
                // mainPanel without tabs.
                for (index in 0..<settingCombo.model.size) {
                    val physicsSetting = settingCombo.model.getElementAt(index) as? PhysicsSettingItem

                    if (physicsSetting != null && physicsSetting.guid == selectedGuid) {
                        settingCombo.setSelectedIndex(index)
                        additional()

                        // Items are compared by guid, so the first item carrying the stored guid
                        // is the one selected.
                        break
                    }
                }
            }

            // Runs for each action the combo fires, both for the user's picks and for selection
            // changes made through the model, such as adding the first item in addSetting or
            // removing the selected one in deleteSetting.
            settingCombo.addActionListener { _ ->
                val set = dataAccessor.physicsSettingSourceSet

                if (set != null) {
                    // The setting is looked up by the combo's position in the set, not by the
                    // item's guid, so the two lists must stay in the same order. When get finds no
                    // entry the stored selection becomes null.
                    set.selectedPhysicsSetting = dataAccessor.physicsSettingSourceSet?.get(settingCombo.selectedIndex)?.guid
                }

                // The tabs are rebuilt after the new selection is stored, so createTabbedPane
                // reads the setting just picked.
                additional()
            }

            return settingCombo
        }

        /**
         * Opens the dialog that adds a physics setting.
         *
         * @param settingCombo combo box of the physics settings
         */
        private fun addSetting(settingCombo: JComboBox<MutableComboBoxModel<PhysicsSettingItem>>) {
            // A fresh field and dialog are built on every call; nothing is reused between
            // openings.
            val nameField = CTextField().apply { setPrefWidth(fieldWidth) }

            val dialog = PhysicsDialog(Messages.instance.translate("CUB3-0983"))
                .apply {
                    // dialog is the window held by OkCancelDialog; making it application-modal
                    // blocks input to the application's other windows while it is open.
                    setSize(dialogWidth, dialogHeight)
                    dialog.modalityType = Dialog.ModalityType.APPLICATION_MODAL
                }

            dialog.setContent(
                CHBox().apply {
                    setMargin(CInsets(8, 8, 0, 8))

                    +CVBox().apply {
                        +CHBox().apply {
                            +CLabel(Messages.instance.translate("CUBI-0753"))
                            +CSpacer(8, 0)
                            +nameField
                        }
                    }
                }
            )

            // Centered on the viewer's root component; renameSetting makes the same call inside
            // its apply block.
            dialog.dialog.setLocationRelativeTo(viewerPanel.rootComponent)

            dialog.setOnConfirm {
                // The trimmed text is written back into the field before it is read, so leading
                // and trailing spaces are not stored in the new setting's name.
                nameField.text = nameField.text.trim()

                val name = nameField.text

                // An empty name after trimming leaves the callback without creating anything. The
                // enabled check below gates confirmation with isNotBlank, which is false for the
                // same whitespace-only text.
                if (name.isEmpty()) {
                    return@setOnConfirm
                }

                // A new guid is made for each added setting; the same id goes into the source and
                // into the combo item, so the two are later matched by guid in deleteSetting and
                // renameSetting.
                val id = CPhysicsSettingsGuid()

                // The set-level undo edit is recorded before addSource changes the set.
                addPhysicsSettingSetEdit()

                // The combo item below is appended to the end of the combo list. When it is the
                // first item, the default model selects it and fires an action, so the listener
                // stores it as the selection and builds its tabs; otherwise the current selection
                // stays.
                dataAccessor.physicsSettingSourceSet?.addSource(CPhysicsSettingsSource(name, id))

                (settingCombo.model as? MutableComboBoxModel<PhysicsSettingItem>)?.addElement(PhysicsSettingItem(id, name))

                // Marks the document modified only after both the set and the combo are updated.
                dataAccessor.markModified()
            }

            // Cancel just closes the dialog; confirm is where every change happens, so there is
            // nothing to roll back.
            dialog.setOnCancel { dialog.cancel() }
            // The check passed to the dialog tests the raw field text; isNotBlank is false for
            // empty or whitespace-only text.
            dialog.setEnabledCheck { nameField.text.isNotBlank() }

            dialog.show()
        }

        /**
         * Deletes the selected physics setting after confirmation.
         *
         * @param settingCombo combo box of the physics settings
         */
        private fun deleteSetting(settingCombo: JComboBox<MutableComboBoxModel<PhysicsSettingItem>>) {
            // A selected index of −1 means the combo is empty or has no selection, so there is
            // nothing to delete.
            if (settingCombo.getSelectedIndex() < 0) return

            // Anything other than a PhysicsSettingItem ends the method quietly.
            val item = settingCombo.getSelectedItem() as? PhysicsSettingItem ?: return
            val name = item.name
            val fmt = Messages.instance.translate("CUB3-0731")
            // The translated pattern is filled with the setting name; the locale only affects
            // locale-sensitive conversions in the pattern, not the name itself.
            val message = String.format(Locale.JAPANESE, fmt, name)

            val detail = Messages.instance.translate("CUB3-0984")

            // Nothing changes unless confirm returns true; a declined dialog leaves the set, the
            // combo and the undo history as they were.
            if (UUOption.instance.confirm(message, detail)) {
                val sourceSet = dataAccessor.physicsSettingSourceSet ?: return

                // The undo edit is recorded before the stored selection is cleared and the source
                // removed, so undoing restores both the setting and its selection state.
                addPhysicsSettingSetEdit()

                // Clear the selection when the deleted setting is selected
                if (sourceSet[item.guid] != null && sourceSet.selectedPhysicsSetting == item.guid) {
                    // Cleared before removal so the stored selection never names a setting that is
                    // no longer in the set; selectedSettingsSource then yields null until another
                    // selection is stored.
                    sourceSet.selectedPhysicsSetting = null
                }

                // A guid missing from the set ends the method here, before the combo or the
                // modified time is touched.
                val source = sourceSet[item.guid] ?: return

                sourceSet.remove(source)

                // The default JComboBox model is mutable, so this check passes. Removing the
                // selected element lets the default model move its selection to a neighbour, which
                // fires the combo's action listener above.
                if (settingCombo.getModel() is MutableComboBoxModel<*>) {
                    (settingCombo.getModel() as MutableComboBoxModel<*>).removeElement(settingCombo.getSelectedItem())
                }

                // Marks the document modified after both the set and the combo have lost the
                // setting.
                dataAccessor.markModified()
            }
        }

        /**
         * Opens the dialog that renames the selected physics setting.
         *
         * @param settingCombo combo box of the physics settings
         */
        private fun renameSetting(settingCombo: JComboBox<MutableComboBoxModel<PhysicsSettingItem>>) {
            // No rename without a selected combo item.
            if (settingCombo.getSelectedIndex() < 0) return

            val item = settingCombo.getSelectedItem() as? PhysicsSettingItem ?: return

            // Without a set no dialog is shown, since the new name could not be stored.
            val settings = dataAccessor.physicsSettingSourceSet ?: return

            val nameField = CTextField().apply {
                setPrefWidth(fieldWidth)

                // The field starts with the current name so the user edits it rather than retyping
                // it.
                setText(item.name ?: "")

                // Selecting the whole text on focus lets typing replace the old name at once.
                setOnFocusGained {
                    selectAll()
                }
            }

            // Same title, size and modality as the add dialog; here the location is set inside the
            // apply block, before the content is added.
            val dialog = PhysicsDialog(Messages.instance.translate("CUB3-0983"))
                .apply {
                    setSize(dialogWidth, dialogHeight)
                    dialog.modalityType = Dialog.ModalityType.APPLICATION_MODAL
                    dialog.setLocationRelativeTo(viewerPanel.rootComponent)
                }

            dialog.setContent(
                CHBox().apply {
                    setMargin(CInsets(8, 8, 0, 8))

                    +CVBox().apply {
                        +CHBox().apply {
                            +CLabel(Messages.instance.translate("CUBI-0753"))
                            +CSpacer(8, 0)
                            +nameField
                        }
                    }
                }
            )

            dialog.setOnConfirm {
                // Trimmed only locally; unlike addSetting the text in the field is left as typed.
                val name = nameField.text.trim()

                if (name.isEmpty()) {
                    return@setOnConfirm
                }

                // The set-level undo edit is recorded before either name changes.
                addPhysicsSettingSetEdit()

                // The name is written into the source found by guid and into the combo's own item;
                // the combo renders the item through toString, which returns the name.
                settings[item.guid]?.name = name
                item.name = name
                // The model fires no event when an item's field changes, so the combo is repainted
                // explicitly to show the new label.
                settingCombo.repaint()

                dataAccessor.markModified()
            }

            // Cancel only closes the dialog; the name is written in confirm alone.
            dialog.setOnCancel { dialog.cancel() }
            // Same blank-text gate as the add dialog.
            dialog.setEnabledCheck { nameField.text.isNotBlank() }

            dialog.show()
        }

        /**
         * Creates the tabbed pane of the selected physics setting.
         *
         * @return tabbed pane, or null when no setting is selected
         */
        private fun createTabbedPane(): CWidget? {
            // The pane is created before the selection check; with no selected setting the method
            // returns null and the pane is dropped.
            val tabbedPane = CTabbedPane()

            val settingSource = dataAccessor.selectedSettingsSource ?: return null

            // Inputs
            tabbedPane.addTab(
                createParameterTab(),
                Messages.instance.translate("CORE-0274"),
                toolTip = Messages.instance.translate("CUB3-1307")
            )

            // Vertices
            tabbedPane.addTab(
                createVerticesTab(),
                Messages.instance.translate("CUB3-1308"),
                toolTip = Messages.instance.translate("CUB3-1309")
            )

            // Outputs
            tabbedPane.addTab(
                createOutputsTab(),
                Messages.instance.translate("CUB3-1310"),
                toolTip = Messages.instance.translate("CUB3-1311")
            )

            // Normalization
            tabbedPane.addTab(
                createNormalizationPanel(),
                Messages.instance.translate("CUBI-0839"),
                toolTip = Messages.instance.translate("CUB3-1461")
            )

            // selectedTabIndex is stored per setting by onTabSelected and restored here; only the
            // upper bound is checked, so an index of 4 or more leaves the pane on its first tab.
            if (settingSource.selectedTabIndex < tabbedPane.jTabbedPane.tabCount) {
                tabbedPane.jTabbedPane.setSelectedIndex(settingSource.selectedTabIndex)
            }

            // The listener is attached after the stored index is applied, so restoring the tab
            // does not write it back; each later tab switch stores the new index in the setting.
            tabbedPane.jTabbedPane.addChangeListener { event -> onTabSelected(settingSource, tabbedPane, event) }

            return tabbedPane
        }

        /**
         * Creates the tab where [CPhysicsInput] data is edited.
         *
         * @return tab panel
         */
        private fun createParameterTab(): CWidget {
            // The model is built first; createInputsTable attaches the table listeners to it, so
            // edits to this model reach onInputTableChanged.
            val model = createInputsTableModel()
            val table = createInputsTable(model)

            return CVBox().apply {
                +CSpacer(4)

                +CScrollPane().apply {
                    +CVBox().apply {
                        setJComponent(table)
                    }
                }
            }
        }

        /**
         * Creates the table model for editing [CPhysicsInput].
         *
         * @return table model read by JTable
         */
        private fun createInputsTableModel(): TableModel {
            // Column order is fixed and every handler addresses cells by these indexes: 0 input
            // guid, later removed from the view, 1 parameter, 2 scale, 3 weight, 4 type, 5 reverse
            // flag.
            val columns = Vector<Any>().apply {
                add("ID") // 0
                add(Messages.instance.translate("CUB3-0360")) // 1
                add(Messages.instance.translate("CUB3-1312")) // 2
                add(Messages.instance.translate("CUB3-1462")) // 3
                add(Messages.instance.translate("CUBI-0872")) // 4
                add(Messages.instance.translate("CUB3-4165")) // 5
            }

            val rows = Vector<Vector<Any?>>()

            // Only inputs of the selected setting are listed; with no selection the table is
            // empty.
            for (input in dataAccessor.selectedSettingsSource?.inputs ?: emptyList()) {
                // An input whose source parameter is not in the model gets no row. It stays in the
                // list, and the drag reorder keeps such inputs after the listed ones.
                val parameter = dataAccessor.findParameter(input.source) ?: continue
                val item = PhysicsParameterItem.fromParameter(parameter)

                val row = Vector<Any?>()
                // The guid in column 0 is the key every handler uses to find the CPhysicsInput
                // behind a row.
                row.add(input.guid)
                row.add(ParameterCellValue(item))

                // One scale column shows the field the type uses: x for SRC_TO_X, y for SRC_TO_Y,
                // angleScale for SRC_TO_G_ANGLE, and x for any other type. For example an SRC_TO_Y
                // input with translationScale (0.5, 2.0) shows 2.0.
                when (input.type) {
                    CPhysicsSourceType.SRC_TO_X -> row.add(input.translationScale.x)
                    CPhysicsSourceType.SRC_TO_Y -> row.add(input.translationScale.y)
                    CPhysicsSourceType.SRC_TO_G_ANGLE -> row.add(input.angleScale)
                    else -> row.add(input.translationScale.x)
                }

                // The Float weight is shown truncated toward zero, so a stored 37.9 appears as 37.
                row.add(input.weight.toInt())
                row.add(input.type)
                row.add(input.isReverse)

                rows.add(row)
            }

            return object : DefaultTableModel(rows, columns) {
                /**
                 * Only scale, weight and the reverse flag are edited in the cell; parameter and
                 * type change only through the edit dialog.
                 */
                override fun isCellEditable(row: Int, column: Int): Boolean = column == 2 || column == 3 || column == 5

                /**
                 * Declaring column 5 as Boolean makes JTable render and edit it as a checkbox;
                 * every other column keeps the model's default class.
                 */
                override fun getColumnClass(columnIndex: Int): Class<*> =
                    if (columnIndex == 5) Boolean::class.javaObjectType else super.getColumnClass(columnIndex)
            }
        }

        /**
         * Creates the table component for editing physics input data.
         *
         * @param tableModel table model to populate [JTable]
         * @return table component
         */
        private fun createInputsTable(tableModel: TableModel): JTable {
            val table = JTable().apply {
                setToolTipText(Messages.instance.translate("CUB3-1314"))
                setModel(tableModel)

                // Every change to the model reaches onInputTableChanged, including rows added or
                // removed by dialogs and by drag and drop; that handler acts only on UPDATE
                // events.
                getModel().addTableModelListener { event ->
                    onInputTableChanged(this, this@PhysicsPanel, event)
                }

                // Columns keep their widths and the table scrolls sideways instead of squeezing
                // columns to fit.
                autoResizeMode = JTable.AUTO_RESIZE_OFF
                columnSelectionAllowed = false
                rowSelectionAllowed = true
                tableHeader.setReorderingAllowed(false)
                background = Color.WHITE
                columnModel.columnMargin = 0

                // Plain renderer for Object columns; the Boolean column keeps its checkbox
                // renderer because JTable looks up renderers by column class.
                setDefaultRenderer(Any::class.java, DefaultTableCellRenderer())

                // The popup calls back into addInput, removeInputs and editInput with the table as
                // invoker; reset and adjust are left null, so those entries are not added to this
                // menu.
                componentPopupMenu = TableContextMenu(
                    "",
                    addFunction = { event, invoker -> addInput(event, invoker) },
                    removeFunction = { event, invoker -> removeInputs(event, invoker) },
                    changeFunction = { event, invoker -> editInput(event, invoker) },
                )

                // Single selection, so getSelectedRows in removeInputs and in the drag source
                // yields at most one row.
                selectionModel.selectionMode = ListSelectionModel.SINGLE_SELECTION

                // RowTransferHandler runs the first lambda right before dropped rows are inserted,
                // so the undo edit is taken while the inputs still have their old order; the
                // second lambda runs after the moved source rows are removed from the table.
                transferHandler = RowTransferHandler({ addPhysicsSettingEdit() }, {
                    // Applies the row order of the table to the inputs
                    val inputs = dataAccessor.inputs

                    if (inputs != null) {
                        // The new order is read from the hidden guid column; a row whose guid
                        // matches no input is left out of the result.
                        val ordered = (0..<model.rowCount).mapNotNull { row ->
                            val guid = model.getValueAt(row, 0)
                            inputs.firstOrNull { it.guid == guid }
                        }

                        // Inputs without a row, whose parameter is missing from the model, are
                        // kept and appended after the ordered ones, so a reorder does not drop
                        // them.
                        val hidden = inputs.filter { input -> ordered.none { it.guid == input.guid } }

                        // The list is cleared and refilled in place rather than replaced, so the
                        // selected setting keeps the same list object.
                        inputs.clear()
                        inputs.addAll(ordered)
                        inputs.addAll(hidden)
                    }

                    // Only the modified time is updated; unlike the vertex reorder, no
                    // updatePhysicsSettings call follows an input reorder.
                    dataAccessor.markModified()
                })

                // With INSERT_ROWS the drop location is a gap between rows, and importData uses
                // its row as the insert index.
                dropMode = DropMode.INSERT_ROWS
                dragEnabled = true
                fillsViewportHeight = true

                // Rows are not transferred through the clipboard
                actionMap.apply {
                    // Putting empty actions under TransferHandler's own cut, copy and paste action
                    // names makes the standard keystrokes run these instead of exporting or
                    // importing rows.
                    put(TransferHandler.getCutAction().getValue(Action.NAME), object : AbstractAction() {
                        override fun actionPerformed(event: ActionEvent?) = Unit
                    })
                    put(TransferHandler.getCopyAction().getValue(Action.NAME), object : AbstractAction() {
                        override fun actionPerformed(event: ActionEvent?) = Unit
                    })
                    put(TransferHandler.getPasteAction().getValue(Action.NAME), object : AbstractAction() {
                        override fun actionPerformed(event: ActionEvent?) = Unit
                    })
                }

                // Column 0 leaves the view but stays in the model; model.getValueAt(row, 0) still
                // returns the guid, while view column indexes are one lower than model indexes.
                removeColumn(getColumnModel().getColumn(0))

                addMouseListener(object : MouseAdapter() {
                    override fun mouseClicked(event: MouseEvent) {
                        // A double click on a selected row opens the same dialog as the popup's
                        // change entry, with a null event.
                        if (event.clickCount == 2 && this@apply.selectedRow >= 0) {
                            editInput(null, this@apply)
                        }
                    }
                })
            }

            return table
        }

        /**
         * Opens the dialog that adds a physics input.
         *
         * @param event event when performed
         * @param targetTable target table component
         * @return whether an input was added
         */
        private fun addInput(event: ActionEvent?, targetTable: JTable): Boolean {
            // Set by the confirm callback and returned after show(); it stays false when the
            // dialog is cancelled or when confirm returns early.
            var succeeded = false

            val dialog = PhysicsDialog(Messages.instance.translate("CUB3-1315"))

            val parameterLabel = CLabel(Messages.instance.translate("CUB3-0360"))

            // An empty id list means no parameter is preselected; each selection change repaints
            // the dialog window.
            val parameterCombo = createParameterCombo(CArrayList<CParameterGuid>()) {
                dialog.dialog.repaint()
            }

            val typeLabel = CLabel(Messages.instance.translate("CUBI-0872"))

            val typeCombo = createSourceTypeCombo()

            val translationScaleLabel = CLabel(Messages.instance.translate("CUB3-1312"))

            // Scale starts at 0 within the float slider's default range of −999.999 to 999.999.
            val translationScaleSlider = createFloatSlider(0f)

            val weightLabel = CLabel(Messages.instance.translate("CUB3-1462"))

            // Starts at half of what the existing SRC_TO_X inputs leave of the maximum weight.
            // With a maximum of 100 and SRC_TO_X weights 30 and 20 it starts at (100 − 50) / 2 =
            // 25; integer division truncates, so 51 left also gives 25.
            val weightSlider = createIntSlider(
                (CPhysicsController.getMaxWeight().toInt() - sumWeights(CPhysicsSourceType.SRC_TO_X)) / 2,
                CPhysicsController.getMinWeight().toInt(),
                CPhysicsController.getMaxWeight().toInt()
            )

            val reverseLabel = CLabel(Messages.instance.translate("CUB3-4165"))

            val reverseBox = CCheckBox().apply { setSelected(false) }

            dialog.setSize(inputDialogWidth, inputDialogHeight)
            dialog.dialog.modalityType = Dialog.ModalityType.APPLICATION_MODAL
            dialog.dialog.setLocationRelativeTo(viewerPanel.rootComponent)

            val layoutPanel = CVBox()

            buildInputLayout(
                layoutPanel,
                parameterLabel,
                typeLabel,
                translationScaleLabel,
                weightLabel,
                reverseLabel,
                parameterCombo,
                typeCombo,
                translationScaleSlider,
                weightSlider,
                reverseBox
            )

            dialog.setContent(layoutPanel)

            dialog.setOnConfirm {
                // A missing parameter choice, type or selected setting ends confirm before any
                // undo edit or data change.
                val parameterItem = parameterCombo.selectedItem as? ParameterComboItem ?: return@setOnConfirm
                val selectedType = typeCombo.selectedItem as? CPhysicsSourceType ?: return@setOnConfirm
                val inputs = dataAccessor.inputs ?: return@setOnConfirm
                // clampFloat bounds the slider value to ±999.999 and rounds it to three decimals;
                // that value is both stored and shown in the new row.
                val scale = clampFloat(translationScaleSlider.value)

                // The undo edit is recorded only after every value the change needs is known, so
                // an early return above leaves the history untouched.
                addPhysicsSettingEdit()

                // The new input's guid comes from the CPhysicsInput object itself and is copied
                // into the new row's column 0 below.
                val input = CPhysicsInput()
                input.source = parameterItem.item.guid
                input.type = selectedType

                // Only the field matching the type receives the scale; the other scale fields keep
                // the values of a new CPhysicsInput.
                when (selectedType) {
                    CPhysicsSourceType.SRC_TO_Y -> input.translationScale.y = scale
                    CPhysicsSourceType.SRC_TO_G_ANGLE -> input.angleScale = scale
                    else -> input.translationScale.x = scale
                }

                // The int slider value is stored as a Float weight, so weights added here are
                // whole numbers.
                input.weight = weightSlider.value.toFloat()
                input.isReverse = reverseBox.isSelected

                // Appended to the list, and its row is appended to the table, so the two keep the
                // same relative order.
                inputs.add(input)

                (targetTable.model as DefaultTableModel).addRow(Vector<Any?>().apply {
                    // The row follows createInputsTableModel's column order; addRow fires an
                    // INSERT event, which onInputTableChanged ignores.
                    add(input.guid)
                    add(ParameterCellValue(parameterItem.item))
                    add(scale)
                    add(weightSlider.value)
                    add(selectedType)
                    add(reverseBox.isSelected)
                })

                dataAccessor.markModified()

                succeeded = true
            }

            // Cancel clears the flag and closes the dialog without touching the data.
            dialog.setOnCancel {
                succeeded = false
                dialog.cancel()
            }

            // Confirm needs a chosen parameter, and the slider weight plus the other inputs of the
            // chosen type must stay within the maximum. With a maximum of 100 and SRC_TO_Y inputs
            // weighing 60, a weight of 41 blocks confirm and 40 allows it.
            dialog.setEnabledCheck {
                // Falls back to SRC_TO_X when the type combo has no selection, the same type the
                // slider's starting value was computed for.
                val selectedType = typeCombo.selectedItem as? CPhysicsSourceType ?: CPhysicsSourceType.SRC_TO_X

                parameterCombo.selectedItem != null &&
                    weightSlider.value + sumWeights(selectedType) <= CPhysicsController.getMaxWeight()
            }

            dialog.show()

            // Read after show() has returned, once the dialog has been confirmed or cancelled.
            return succeeded
        }

        /**
         * Removes the selected physics inputs.
         *
         * @param event event when performed
         * @param targetTable target table component
         */
        private fun removeInputs(event: ActionEvent?, targetTable: JTable): Boolean {
            // All three tables use DefaultTableModel; any other model ends the method with false.
            val tableModel = targetTable.getModel() as? DefaultTableModel ?: return false

            // One undo edit covers the whole removal, and it is recorded even when no row is
            // selected.
            addPhysicsSettingEdit()

            // Rows are visited from the highest index down, so removing one does not shift the
            // indexes still to be visited.
            for (selectedRow in targetTable.getSelectedRows().reversed()) {
                // The guid is read with the view row index straight from the model; these tables
                // have no row sorter, so view and model indexes coincide.
                val guid = tableModel.getValueAt(selectedRow, 0) as? CPhysicsDataGuid ?: continue

                // removeIf drops every input carrying this guid; without a selected setting the
                // list is null and only the row goes.
                dataAccessor.inputs?.removeIf { it.guid == guid }

                tableModel.removeRow(targetTable.convertRowIndexToModel(selectedRow))
            }

            dataAccessor.markModified()

            return true
        }

        /**
         * Opens the dialog that edits the selected physics input.
         *
         * @param event event when performed
         * @param targetTable target table component
         * @return whether the input was changed
         */
        private fun editInput(event: ActionEvent?, targetTable: JTable): Boolean {
            // Like removeInputs, only a DefaultTableModel is handled.
            val tableModel = targetTable.getModel() as? DefaultTableModel ?: return false

            // Reads the selected row; the popup's change entry is enabled only while a row is
            // selected, and the double-click path checks selectedRow first.
            val id = tableModel.getValueAt(targetTable.getSelectedRow(), 0) as? CPhysicsDataGuid ?: return false
            val parameterCellValue = tableModel.getValueAt(targetTable.getSelectedRow(), 1) as? ParameterCellValue ?: return false
            // Wrapped in a list because createParameterCombo preselects the item matching the
            // first entry of its id list.
            val parameterId = CArrayList<CParameterGuid>()
            parameterId.add(parameterCellValue.item.guid)

            // Cells hold numbers from the model build or text from the cell editor, so values are
            // parsed from their string form; a failed parse starts the slider at 0.
            val translationScaleValue: Float = parseFloatOr(tableModel.getValueAt(targetTable.getSelectedRow(), 2))
            val weightValue: Int = parseIntOr(tableModel.getValueAt(targetTable.getSelectedRow(), 3))
            // Type and reverse flag must have their expected classes; otherwise no dialog is
            // opened.
            val sourceType = tableModel.getValueAt(targetTable.getSelectedRow(), 4) as? CPhysicsSourceType ?: return false
            val reverseValue = tableModel.getValueAt(targetTable.getSelectedRow(), 5) as? Boolean ?: return false

            var succeeded = false

            val dialog = PhysicsDialog(Messages.instance.translate("CUB3-1315"))

            val parameterLabel = CLabel(Messages.instance.translate("CUB3-0360"))

            // Preselects the row's current parameter through its guid.
            val parameterCombo = createParameterCombo(parameterId) {
                dialog.dialog.repaint()
            }

            val typeLabel = CLabel(Messages.instance.translate("CUBI-0872"))

            // Preselects the row's current type.
            val typeCombo = createSourceTypeCombo(sourceType)

            val translationScaleLabel = CLabel(Messages.instance.translate("CUB3-1312"))

            val translationScaleSlider = createFloatSlider(translationScaleValue)

            val weightLabel = CLabel(Messages.instance.translate("CUB3-1462"))

            val weightSlider = createIntSlider(weightValue, CPhysicsController.getMinWeight().toInt(), CPhysicsController.getMaxWeight().toInt())

            val reverseLabel = CLabel(Messages.instance.translate("CUB3-4165"))

            val reverseBox = CCheckBox().apply { setSelected(reverseValue) }

            dialog.setSize(inputDialogWidth, inputDialogHeight)
            dialog.dialog.modalityType = Dialog.ModalityType.APPLICATION_MODAL
            dialog.dialog.setLocationRelativeTo(viewerPanel.rootComponent)

            val layoutPanel = CVBox()

            buildInputLayout(
                layoutPanel,
                parameterLabel,
                typeLabel,
                translationScaleLabel,
                weightLabel,
                reverseLabel,
                parameterCombo,
                typeCombo,
                translationScaleSlider,
                weightSlider,
                reverseBox
            )

            dialog.setContent(layoutPanel)

            dialog.setOnConfirm {
                val parameterItem = parameterCombo.selectedItem as? ParameterComboItem ?: return@setOnConfirm
                val selectedType = typeCombo.selectedItem as? CPhysicsSourceType ?: return@setOnConfirm
                // The input is found again by guid when confirm runs; if it is gone the callback
                // ends before recording an undo edit.
                val input = dataAccessor.inputs?.firstOrNull { it.guid == id } ?: return@setOnConfirm
                val scale = clampFloat(translationScaleSlider.value)

                addPhysicsSettingEdit()

                input.source = parameterItem.item.guid
                input.type = selectedType

                // A type change writes the scale into the new type's field only; the field the old
                // type used keeps its value.
                when (selectedType) {
                    CPhysicsSourceType.SRC_TO_Y -> input.translationScale.y = scale
                    CPhysicsSourceType.SRC_TO_G_ANGLE -> input.angleScale = scale
                    else -> input.translationScale.x = scale
                }

                input.weight = weightSlider.value.toFloat()
                input.isReverse = reverseBox.isSelected

                // The row is taken from the selection at confirm time and gets every value just
                // written to the input.
                val row = targetTable.selectedRow
                // Each setValueAt fires an UPDATE event; onInputTableChanged then finds the input
                // already holding that value, sees no change and records no second undo edit.
                tableModel.setValueAt(ParameterCellValue(parameterItem.item), row, 1)
                // The type in column 4 is written before the scale in column 2 because the change
                // handler reads column 4 to choose which scale field to compare; with the old type
                // still there it could see a difference and record an extra edit.
                tableModel.setValueAt(selectedType, row, 4)
                tableModel.setValueAt(scale, row, 2)
                tableModel.setValueAt(weightSlider.value, row, 3)
                tableModel.setValueAt(reverseBox.isSelected, row, 5)

                dataAccessor.markModified()

                succeeded = true
            }

            dialog.setOnCancel {
                succeeded = false
                dialog.cancel()
            }

            // Same rule as in addInput, except that the edited input's own weight is left out of
            // the sum, so keeping the current weight stays allowed.
            dialog.setEnabledCheck {
                val selectedType = typeCombo.selectedItem as? CPhysicsSourceType ?: sourceType

                parameterCombo.selectedItem != null &&
                    weightSlider.value + sumWeights(selectedType, id) <= CPhysicsController.getMaxWeight()
            }

            dialog.show()

            return succeeded
        }

        /**
         * Creates a parameter combo box.
         *
         * @param targetIds guid of the parameter selected first
         * @param additional function run when the selection changes
         * @return combo box that lists the parameters
         */
        private fun createParameterCombo(targetIds: CArrayList<CParameterGuid>, additional: () -> Unit): CComboBox<ParameterComboItem> {
            // The cache is filled only while empty, from the model's parameters at that moment;
            // every later combo is built from this same list.
            if (parameters.isEmpty()) {
                for (p in dataAccessor.parameters ?: listOf()) {
                    val item = ParameterComboItem(PhysicsParameterItem.fromParameter(p))

                    parameters.add(item)
                }
            }

            // Builds the combo over the cached items; the repaint callback is attached after the
            // preselection is made.
            return CComboBox<ParameterComboItem>(parameters).also {
                // Preselects the first item whose guid equals the first requested id. Items with
                // the none guid never match, and an empty id list leaves the combo with nothing
                // selected, which the dialogs' enabled checks then refuse.
                val selectedItem = parameters
                    .firstOrNull {
                        it.item.guid != CParameterGuid.none() && it.item.guid == targetIds.firstOrNull()
                    }

                it.setSelectedItem(selectedItem, false)

                it.setOnSelected { additional() }
            }
        }

        /**
         * Creates a combo box of the input data types.
         *
         * @param selectedType type selected first
         * @param additional function run when the selection changes
         * @return combo box that lists the input data types
         */
        private fun createSourceTypeCombo(
            selectedType: CPhysicsSourceType = CPhysicsSourceType.SRC_TO_X,
            additional: () -> Unit = {},
        ): CComboBox<CPhysicsSourceType> {
            // Only the three types handled by the scale columns are offered, in this order.
            val items = arrayListOf(CPhysicsSourceType.SRC_TO_X, CPhysicsSourceType.SRC_TO_Y, CPhysicsSourceType.SRC_TO_G_ANGLE)

            return CComboBox<CPhysicsSourceType>(items).also { comboBox ->
                val selectedItem = items
                    .firstOrNull { it == selectedType }
                // A type outside the list selects nothing, and the dialogs' confirm then returns
                // without changes.
                comboBox.setSelectedItem(selectedItem, false)

                comboBox.setOnSelected { additional() }
            }
        }

        /**
         * Sums the weights of the inputs of the given type.
         *
         * @param selectedType input data type
         * @param ignoreId guid of an input that is left out
         * @return total weight of the matching inputs
         */
        private fun sumWeights(selectedType: CPhysicsSourceType, ignoreId: CPhysicsDataGuid? = null): Int {
            // With no selected setting the result is the minimum weight rather than 0.
            val inputs = dataAccessor.inputs ?: return CPhysicsController.getMinWeight().toInt()

            var result: Int = 0

            for (input in inputs) {
                // With ignoreId the input being edited is left out, so its old weight does not
                // count against its new one; with SRC_TO_X inputs A = 30 and B = 20, editing A
                // gives 20.
                val isSearchTarget = if (ignoreId != null) {
                    input.guid != ignoreId && input.type == selectedType
                } else {
                    input.type == selectedType
                }

                if (isSearchTarget) {
                    // Each weight is truncated to Int before adding, so two weights of 10.6 sum to
                    // 20, not 21.
                    result += input.weight.toInt()
                }
            }

            return result
        }

        /** [sumWeights] of the inputs of [selectedType] other than [ignoreId]. */
        internal fun sumWeightsFor(selectedType: CPhysicsSourceType, ignoreId: CPhysicsDataGuid?): Int = sumWeights(selectedType, ignoreId)

        /**
         * Creates the tab where vertex data is edited.
         *
         * @return tab panel
         */
        private fun createVerticesTab(): CWidget {
            // Same structure as the inputs tab: the model is built first and the table listeners
            // attach to it.
            val model = createVerticesTableModel()
            val table = createVerticesTable(model)

            return CVBox().apply {
                +CSpacer(4)

                +CScrollPane().apply {
                    +CVBox().apply {
                        setJComponent(table)
                    }
                }
            }
        }

        /**
         * Creates the table model for editing vertex data.
         *
         * @return table model read by JTable
         */
        private fun createVerticesTableModel(): TableModel {
            // Columns: 0 vertex guid, later removed from the view, 1 row number, 2 radius, 3
            // mobility, 4 delay, 5 acceleration; the vertex handlers address cells by these
            // indexes.
            val header = Vector<Any>().apply {
                add("ID") // 0
                add("No") // 1
                add(Messages.instance.translate("CUB3-1316"))
                add(Messages.instance.translate("CUB3-1317"))
                add(Messages.instance.translate("CUB3-1318"))
                add(Messages.instance.translate("CUB3-4051"))
            }

            val body = Vector<Vector<Any?>>().apply {
                val vertices = dataAccessor.vertices

                if (vertices != null) {
                    // The first vertex is not listed
                    for ((i, vertex) in vertices.withIndex()) {
                        // Because the loop starts at index 1, the number in column 1 equals the
                        // vertex's index in the list; the vertex at index 2 sits at table position
                        // 1 and shows 2.
                        if (i == 0) continue

                        val row = Vector<Any?>()

                        row.add(vertex.guid)
                        row.add(i)
                        // Radius is a Float but shown truncated to Int.
                        row.add(vertex.radius.toInt())
                        row.add(vertex.mobility)
                        row.add(vertex.delay)
                        row.add(vertex.acceleration)

                        add(row)
                    }
                }
            }

            return object : DefaultTableModel(body, header) {
                /**
                 * Guid and row number are read-only; the four value columns can be edited in the
                 * cell.
                 */
                override fun isCellEditable(row: Int, column: Int): Boolean = column in 2..5
            }
        }

        /**
         * Creates the table component for editing vertex data.
         *
         * @param tableModel table model to apply to the table component
         * @return the table component
         */
        private fun createVerticesTable(tableModel: TableModel): JTable {
            val table = JTable().apply {
                setToolTipText(Messages.instance.translate("CUB3-1320"))
                setModel(tableModel)

                // Every model change reaches onVerticesTableChanged, which acts only on UPDATE
                // events in columns 2 to 5.
                getModel().addTableModelListener { event ->
                    onVerticesTableChanged(this, this@PhysicsPanel, event)
                }

                addMouseListener(object : MouseAdapter() {
                    override fun mouseClicked(event: MouseEvent) {
                        if (event.clickCount == 2 && this@apply.selectedRow >= 0) {
                            editVertex(null, this@apply)
                        }
                    }
                })

                autoResizeMode = JTable.AUTO_RESIZE_OFF
                columnSelectionAllowed = false
                rowSelectionAllowed = true
                tableHeader.setReorderingAllowed(false)
                background = Color.WHITE
                columnModel.columnMargin = 0

                setDefaultRenderer(Any::class.java, DefaultTableCellRenderer())

                componentPopupMenu = TableContextMenu(
                    "",
                    addFunction = { event, invoker -> addVertex(event, invoker) },
                    removeFunction = { event, invoker -> removeVertices(event, invoker) },
                    changeFunction = { event, invoker -> editVertex(event, invoker) },
                )

                selectionModel.selectionMode = ListSelectionModel.SINGLE_SELECTION

                // The false sortable argument stops the handler from dragging table row 0 or
                // dropping in front of it, so the vertex at list index 1 keeps its place at the
                // head of the table.
                transferHandler = RowTransferHandler({ addPhysicsSettingEdit() }, {
                    // Applies the row order of the table to the vertices; the first vertex stays first
                    val vertices = dataAccessor.vertices

                    // The vertex at index 0 has no row, so it is held aside and put back in front;
                    // with an empty list nothing is reordered.
                    if (vertices != null && vertices.isNotEmpty()) {
                        val first = vertices[0]
                        // The rest of the list is rebuilt from the table's guid order; unlike the
                        // input and output tables nothing is appended afterwards.
                        val ordered = (0..<model.rowCount).mapNotNull { row ->
                            val guid = model.getValueAt(row, 0)
                            vertices.firstOrNull { it.guid == guid }
                        }

                        vertices.clear()
                        vertices.add(first)
                        vertices.addAll(ordered)
                    }

                    // Column 1 is renumbered from the new row order, table row r showing r + 1,
                    // its index in the rebuilt list. These setValueAt calls fire UPDATE events for
                    // column 1, which the vertex handler ignores.
                    for (row in 0..<model.rowCount) {
                        model.setValueAt(row + 1, row, 1)
                    }

                    // Unlike the input and output reorders, a vertex reorder also calls
                    // updatePhysicsSettings before marking the document modified.
                    dataAccessor.updatePhysicsSettings()
                    dataAccessor.markModified()
                }, false)

                dropMode = DropMode.INSERT_ROWS
                dragEnabled = true
                fillsViewportHeight = true

                // Rows are not transferred through the clipboard
                getActionMap().apply {
                    put(TransferHandler.getCutAction().getValue(Action.NAME), object : AbstractAction() {
                        override fun actionPerformed(event: ActionEvent?) = Unit
                    })
                    put(TransferHandler.getCopyAction().getValue(Action.NAME), object : AbstractAction() {
                        override fun actionPerformed(event: ActionEvent?) = Unit
                    })
                    put(TransferHandler.getPasteAction().getValue(Action.NAME), object : AbstractAction() {
                        override fun actionPerformed(event: ActionEvent?) = Unit
                    })
                }

                removeColumn(getColumnModel().getColumn(0))
            }

            return table
        }

        /**
         * Opens the dialog that adds a vertex.
         *
         * @param event event when performed
         * @param targetTable target table component
         * @return whether a vertex was added
         */
        private fun addVertex(event: ActionEvent?, targetTable: JTable): Boolean {
            var succeeded = false

            val dialog = PhysicsDialog(Messages.instance.translate("CUB3-1321"))

            val radiusLabel = CLabel(Messages.instance.translate("CUB3-1316"))
            // Radius slider from 0 to 999, starting at 0.
            val radiusSlider = createIntSlider(0, 0, 999)

            val mobilityLabel = CLabel(Messages.instance.translate("CUB3-1317"))
            // Mobility starts at 0.95, delay and acceleration at 1.0, all with a minimum of 0 and
            // the default maximum of 999.999.
            val mobilitySlider = createFloatSlider(0.95f, 0f)

            val delayLabel = CLabel(Messages.instance.translate("CUB3-1318"))
            val delaySlider = createFloatSlider(1.0f, 0f)

            val accelerationLabel = CLabel(Messages.instance.translate("CUB3-4051"))
            val accelerationSlider = createFloatSlider(1.0f, 0f)

            dialog.setSize(vertexDialogWidth, vertexDialogHeight)
            dialog.dialog.modalityType = Dialog.ModalityType.APPLICATION_MODAL
            dialog.dialog.setLocationRelativeTo(viewerPanel.rootComponent)

            val layoutPanel = CVBox()

            buildVertexLayout(
                layoutPanel,
                radiusLabel,
                mobilityLabel,
                delayLabel,
                accelerationLabel,
                radiusSlider,
                mobilitySlider,
                delaySlider,
                accelerationSlider
            )

            dialog.setContent(layoutPanel)

            dialog.setOnConfirm {
                val vertices = dataAccessor.vertices ?: return@setOnConfirm

                addPhysicsSettingEdit()

                val vertex = CPhysicsVertex()
                vertex.radius = radiusSlider.value.toFloat()
                vertex.mobility = clampFloat(mobilitySlider.value)
                vertex.delay = clampFloat(delaySlider.value)
                vertex.acceleration = clampFloat(accelerationSlider.value)

                // Appended to the list, so the new vertex's index is size − 1.
                vertices.add(vertex)

                (targetTable.model as DefaultTableModel).addRow(Vector<Any?>().apply {
                    add(vertex.guid)
                    // This index is also the number shown in column 1, since the vertex at index 0
                    // has no row; with 3 vertices before the add, the new one shows 3.
                    add(vertices.size - 1)
                    add(vertex.radius.toInt())
                    add(vertex.mobility)
                    add(vertex.delay)
                    add(vertex.acceleration)
                })

                dataAccessor.updatePhysicsSettings()
                dataAccessor.markModified()

                succeeded = true
            }

            dialog.setOnCancel {
                succeeded = false
                dialog.cancel()
            }

            // Confirm only needs a radius of 0 or more.
            dialog.setEnabledCheck { radiusSlider.value >= 0 }

            dialog.show()

            return succeeded
        }

        /**
         * Removes the selected vertices.
         *
         * @param event event when performed
         * @param targetTable target table component
         */
        private fun removeVertices(event: ActionEvent?, targetTable: JTable): Boolean {
            val tableModel = targetTable.getModel() as? DefaultTableModel ?: return false

            addPhysicsSettingEdit()

            for (selectedRow in targetTable.getSelectedRows().reversed()) {
                val id = tableModel.getValueAt(selectedRow, 0) as? CPhysicsDataGuid ?: continue

                dataAccessor.vertices?.removeIf { it.guid == id }

                tableModel.removeRow(targetTable.convertRowIndexToModel(selectedRow))
            }

            // Renumbers the table rows
            for (row in 0..<tableModel.rowCount) {
                // Writes each row's view index into column 1; without a row sorter that is the
                // model row index itself.
                tableModel.setValueAt(targetTable.convertRowIndexToView(row), row, 1)
            }

            dataAccessor.updatePhysicsSettings()
            dataAccessor.markModified()

            return true
        }

        /**
         * Opens the dialog that edits the selected vertex.
         *
         * @param event event when performed
         * @param targetTable target table component
         * @return whether the vertex was changed
         */
        private fun editVertex(event: ActionEvent?, targetTable: JTable): Boolean {
            val tableModel = targetTable.getModel() as? DefaultTableModel ?: return false

            // Values come from the row's cells, parsed from their text; a cell that fails to parse
            // starts its slider at 0.
            val id = (tableModel.getValueAt(targetTable.getSelectedRow(), 0) as? CPhysicsDataGuid) ?: return false
            val radiusValue = parseIntOr(tableModel.getValueAt(targetTable.getSelectedRow(), 2))
            val mobilityValue = parseFloatOr(tableModel.getValueAt(targetTable.getSelectedRow(), 3))
            val delayValue = parseFloatOr(tableModel.getValueAt(targetTable.getSelectedRow(), 4))
            val accelerationValue = parseFloatOr(tableModel.getValueAt(targetTable.getSelectedRow(), 5))

            var succeeded = false

            val dialog = PhysicsDialog(Messages.instance.translate("CUB3-1321"))

            val radiusLabel = CLabel(Messages.instance.translate("CUB3-1316"))
            val radiusSlider = createIntSlider(radiusValue, 0, 999)

            val mobilityLabel = CLabel(Messages.instance.translate("CUB3-1317"))
            val mobilitySlider = createFloatSlider(mobilityValue, 0f)

            val delayLabel = CLabel(Messages.instance.translate("CUB3-1318"))
            val delaySlider = createFloatSlider(delayValue, 0f)

            val accelerationLabel = CLabel(Messages.instance.translate("CUB3-4051"))
            val accelerationSlider = createFloatSlider(accelerationValue, 0f)

            dialog.setSize(vertexDialogWidth, vertexDialogHeight)
            dialog.dialog.modalityType = Dialog.ModalityType.APPLICATION_MODAL
            dialog.dialog.setLocationRelativeTo(viewerPanel.rootComponent)

            val layoutPanel = CVBox()

            buildVertexLayout(
                layoutPanel,
                radiusLabel,
                mobilityLabel,
                delayLabel,
                accelerationLabel,
                radiusSlider,
                mobilitySlider,
                delaySlider,
                accelerationSlider
            )

            dialog.setContent(layoutPanel)

            dialog.setOnConfirm {
                // Found again by guid on confirm; if the vertex is gone nothing is recorded or
                // changed.
                val vertex = dataAccessor.vertices?.firstOrNull { it.guid == id } ?: return@setOnConfirm

                addPhysicsSettingEdit()

                vertex.radius = radiusSlider.value.toFloat()
                vertex.mobility = clampFloat(mobilitySlider.value)
                vertex.delay = clampFloat(delaySlider.value)
                vertex.acceleration = clampFloat(accelerationSlider.value)

                // The row is filled from the vertex, so it shows the clamped and rounded values.
                // Each setValueAt fires an UPDATE that onVerticesTableChanged compares with the
                // values already stored, so it records nothing further.
                val row = targetTable.selectedRow
                tableModel.setValueAt(vertex.radius.toInt(), row, 2)
                tableModel.setValueAt(vertex.mobility, row, 3)
                tableModel.setValueAt(vertex.delay, row, 4)
                tableModel.setValueAt(vertex.acceleration, row, 5)

                dataAccessor.updatePhysicsSettings()
                dataAccessor.markModified()

                succeeded = true
            }

            dialog.setOnCancel {
                succeeded = false
                dialog.cancel()
            }

            // Also needs a selected row, because confirm writes back to targetTable.selectedRow.
            dialog.setEnabledCheck { targetTable.selectedRow >= 0 && radiusSlider.value >= 0 }

            dialog.show()

            return succeeded
        }

        /**
         * Creates the tab where output data is edited.
         *
         * @return tab panel
         */
        private fun createOutputsTab(): CWidget {
            val model = createOutputsTableModel()
            val table: JTable = createOutputsTable(model)

            // Replaces the panel-wide selection handler each time an outputs tab is built;
            // applySelection calls it with an output guid or with null.
            onSelectionChanged = { item ->
                val outputs = dataAccessor.outputs

                for (row in 0..<table.model.rowCount) {
                    // For each row the matching output's current boundary values are copied into
                    // columns 7 and 8. Those columns are not editable, and onOutputTableChanged
                    // ignores UPDATE events for them.
                    val output = outputs?.firstOrNull { it.guid == table.model.getValueAt(row, 0) } ?: continue

                    table.model.setValueAt(output.valueBelowMinimum, row, 7)
                    table.model.setValueAt(output.valueExceededMaximum, row, 8)

                    // A matching guid selects that row and scrolls it into view; a null item
                    // matches no row, so such calls only refresh the boundary columns.
                    if (output.guid == item) {
                        val viewRow = table.convertRowIndexToView(row)

                        table.setRowSelectionInterval(viewRow, viewRow)
                        table.scrollRectToVisible(table.getCellRect(viewRow, 0, true))
                    }
                }
            }

            return CVBox().apply {
                +CSpacer(4)

                +CScrollPane().apply {
                    +CVBox().apply {
                        setJComponent(table)
                    }
                }
            }
        }

        /**
         * Creates the table model for editing output data.
         *
         * @return table model read by JTable
         */
        private fun createOutputsTableModel(): TableModel {
            // Columns: 0 output guid, later removed from the view, 1 parameter, 2 vertex index, 3
            // scale, 4 weight, 5 type, 6 reverse flag, 7 valueBelowMinimum, 8
            // valueExceededMaximum.
            val columns = Vector<Any>().apply {
                add("ID") // 0
                add(Messages.instance.translate("CUB3-0360"))
                add(Messages.instance.translate("CUB3-1323"))
                add(Messages.instance.translate("CUB3-1324"))
                add(Messages.instance.translate("CUB3-1462"))
                add(Messages.instance.translate("CUBI-0872"))
                add(Messages.instance.translate("CUB3-4165"))
                add(Messages.instance.translate("CUB3-1463"))
                add(Messages.instance.translate("CUB3-1464"))
            }

            val body = Vector<Vector<Any?>>()

            for (output in dataAccessor.selectedSettingsSource?.outputs ?: emptyList()) {
                val parameter = dataAccessor.findParameter(output.destination)

                // Outputs whose destination parameter is missing are skipped
                if (parameter == null) continue

                val item = PhysicsParameterItem.fromParameter(parameter)

                val row = Vector<Any?>().apply {
                    add(output.guid)
                    add(ParameterCellValue(item))
                    // The vertex index uses the same numbering as column 1 of the vertex table,
                    // where index 0 has no row.
                    add(output.vertexIndex)

                    // Scale is picked by type as in the input table: x, y or angleScale, with x
                    // for any other type.
                    when (output.type) {
                        CPhysicsSourceType.SRC_TO_X -> add(output.translationScale.x)
                        CPhysicsSourceType.SRC_TO_Y -> add(output.translationScale.y)
                        CPhysicsSourceType.SRC_TO_G_ANGLE -> add(output.angleScale)
                        else -> add(output.translationScale.x)
                    }

                    add(output.weight.toInt())
                    add(output.type)
                    add(output.isReverse)

                    add(output.valueBelowMinimum)
                    add(output.valueExceededMaximum)
                }

                body.add(row)
            }

            return object : DefaultTableModel(body, columns) {
                /**
                 * Vertex index, scale, weight and reverse flag are editable in the cell; the two
                 * boundary columns are display only.
                 */
                override fun isCellEditable(row: Int, column: Int): Boolean = column in 2..4 || column == 6

                override fun getColumnClass(columnIndex: Int): Class<*> =
                    if (columnIndex == 6) Boolean::class.javaObjectType else super.getColumnClass(columnIndex)
            }
        }

        /**
         * Creates the table component for editing output data.
         *
         * @param tableModel table model to apply to the table component
         * @return the table component
         */
        private fun createOutputsTable(tableModel: TableModel): JTable {
            val table = JTable().apply {
                setToolTipText(Messages.instance.translate("CUB3-1325"))
                setModel(tableModel)

                getModel().addTableModelListener { event ->
                    onOutputTableChanged(this, this@PhysicsPanel, event)
                }

                autoResizeMode = JTable.AUTO_RESIZE_OFF
                columnSelectionAllowed = false
                rowSelectionAllowed = true
                tableHeader.setReorderingAllowed(false)
                background = Color.WHITE
                columnModel.columnMargin = 0

                setDefaultRenderer(Any::class.java, DefaultTableCellRenderer())

                // Besides add, remove and change, outputs get reset, which zeroes the boundary
                // values, and adjust, which divides the scales by them.
                componentPopupMenu = TableContextMenu(
                    "",
                    addFunction = { event, invoker -> addOutput(event, invoker) },
                    removeFunction = { event, invoker -> removeOutputs(event, invoker) },
                    changeFunction = { event, invoker -> editOutput(event, invoker) },
                    resetFunction = { event, invoker -> resetOutputs(event, invoker) },
                    adjustFunction = { event, invoker -> normalizeOutputs(event, invoker) },
                )

                selectionModel.selectionMode = ListSelectionModel.SINGLE_SELECTION

                // Same reorder as the input table: the undo edit before the drop, then the outputs
                // list rebuilt from the table's guid order.
                transferHandler = RowTransferHandler({ addPhysicsSettingEdit() }, {
                    // Applies the row order of the table to the outputs
                    val outputs = dataAccessor.outputs

                    if (outputs != null) {
                        val ordered = (0..<model.rowCount).mapNotNull { row ->
                            val guid = model.getValueAt(row, 0)
                            outputs.firstOrNull { it.guid == guid }
                        }

                        // Outputs without a row, whose destination parameter is missing from the
                        // model, are kept after the ordered ones.
                        val hidden = outputs.filter { output -> ordered.none { it.guid == output.guid } }

                        outputs.clear()
                        outputs.addAll(ordered)
                        outputs.addAll(hidden)
                    }

                    dataAccessor.markModified()
                })

                dropMode = DropMode.INSERT_ROWS
                dragEnabled = true
                fillsViewportHeight = true

                // Rows are not transferred through the clipboard
                getActionMap().apply {
                    put(TransferHandler.getCutAction().getValue(Action.NAME), object : AbstractAction() {
                        override fun actionPerformed(event: ActionEvent?) = Unit
                    })
                    put(TransferHandler.getCopyAction().getValue(Action.NAME), object : AbstractAction() {
                        override fun actionPerformed(event: ActionEvent?) = Unit
                    })
                    put(TransferHandler.getPasteAction().getValue(Action.NAME), object : AbstractAction() {
                        override fun actionPerformed(event: ActionEvent?) = Unit
                    })
                }

                removeColumn(getColumnModel().getColumn(0))

                addMouseListener(object : MouseAdapter() {
                    override fun mouseClicked(event: MouseEvent) {
                        if (event.clickCount == 2 && this@apply.selectedRow >= 0) {
                            editOutput(null, this@apply)
                        }
                    }
                })
            }

            return table
        }

        /**
         * Opens the dialog that adds an output.
         *
         * @param event event when performed
         * @param targetTable target table component
         * @return whether an output was added
         */
        private fun addOutput(event: ActionEvent?, targetTable: JTable): Boolean {
            val vertices = dataAccessor.vertices ?: return false

            // An output needs a vertex after the first; with fewer than two vertices a message is
            // shown instead of the dialog and nothing is recorded.
            if (vertices.size < 2) {
                UUOption.instance.showMessage(Messages.instance.translate("CUB3-1326"))

                return false
            }

            var succeeded = false

            val dialog = PhysicsDialog(Messages.instance.translate("CUBI-0764"))

            val parameterLabel = CLabel(Messages.instance.translate("CUB3-0360"))

            val parameterCombo = createParameterCombo(CArrayList<CParameterGuid>()) {
                dialog.dialog.repaint()
            }

            val typeLabel = CLabel(Messages.instance.translate("CUBI-0872"))

            val typeCombo = createSourceTypeCombo()

            val vertexLabel = CLabel(Messages.instance.translate("CUB3-1323"))

            // Vertex index runs from 1 to size − 1, the numbers the vertex table shows; with 4
            // vertices it allows 1 to 3, and index 0 cannot be chosen.
            val vertexSlider = createIntSlider(1, 1, (dataAccessor.vertices?.size ?: 1) - 1)

            val scaleLabel = CLabel(Messages.instance.translate("CUB3-1324"))

            // Scale starts at 1 within the default range of ±999.999.
            val scaleSlider = createFloatSlider(1f)

            val weightLabel = CLabel(Messages.instance.translate("CUB3-1462"))

            // Weight starts at the maximum.
            val weightSlider = createIntSlider(
                CPhysicsController.getMaxWeight().toInt(),
                CPhysicsController.getMinWeight().toInt(),
                CPhysicsController.getMaxWeight().toInt()
            )

            val reverseLabel = CLabel(Messages.instance.translate("CUB3-4165"))

            val reverseBox = CCheckBox().apply { setSelected(false) }

            dialog.setSize(outputDialogWidth, outputDialogHeight)
            dialog.dialog.modalityType = Dialog.ModalityType.APPLICATION_MODAL
            dialog.dialog.setLocationRelativeTo(viewerPanel.rootComponent)

            val layoutPanel = CVBox()

            buildOutputLayout(
                layoutPanel,
                parameterLabel,
                typeLabel,
                vertexLabel,
                scaleLabel,
                weightLabel,
                reverseLabel,
                parameterCombo,
                typeCombo,
                vertexSlider,
                scaleSlider,
                weightSlider,
                reverseBox
            )

            dialog.setContent(layoutPanel)

            dialog.setOnConfirm {
                val parameterItem = parameterCombo.selectedItem as? ParameterComboItem ?: return@setOnConfirm
                val selectedType = typeCombo.selectedItem as? CPhysicsSourceType ?: return@setOnConfirm
                val outputs = dataAccessor.outputs ?: return@setOnConfirm
                val scale = clampFloat(scaleSlider.value)

                addPhysicsSettingEdit()

                val output = CPhysicsOutput()
                output.destination = parameterItem.item.guid
                output.type = selectedType
                output.vertexIndex = vertexSlider.value

                when (selectedType) {
                    CPhysicsSourceType.SRC_TO_Y -> output.translationScale.y = scale
                    CPhysicsSourceType.SRC_TO_G_ANGLE -> output.angleScale = scale
                    else -> output.translationScale.x = scale
                }

                output.weight = weightSlider.value.toFloat()
                output.isReverse = reverseBox.isSelected

                outputs.add(output)

                (targetTable.model as DefaultTableModel).addRow(Vector<Any?>().apply {
                    // The row follows createOutputsTableModel's nine columns; the boundary columns
                    // show whatever a new CPhysicsOutput starts with.
                    add(output.guid)
                    add(ParameterCellValue(parameterItem.item))
                    add(output.vertexIndex)
                    add(scale)
                    add(weightSlider.value)
                    add(selectedType)
                    add(reverseBox.isSelected)
                    add(output.valueBelowMinimum)
                    add(output.valueExceededMaximum)
                })

                // A new output also triggers updatePhysicsSettings before the document is marked
                // modified.
                dataAccessor.updatePhysicsSettings()
                dataAccessor.markModified()

                succeeded = true
            }

            dialog.setOnCancel {
                succeeded = false
                dialog.cancel()
            }

            // Outputs have no cap on their summed weight; confirm only needs a parameter and a
            // weight above 0.
            dialog.setEnabledCheck { parameterCombo.selectedItem != null && weightSlider.value > 0 }

            dialog.show()

            return succeeded
        }

        /**
         * Removes the selected outputs.
         *
         * @param event event when performed
         * @param targetTable target table component
         */
        private fun removeOutputs(event: ActionEvent?, targetTable: JTable): Boolean {
            val tableModel = targetTable.getModel() as? DefaultTableModel ?: return false

            addPhysicsSettingEdit()

            for (selectedRow in targetTable.getSelectedRows().reversed()) {
                val id = tableModel.getValueAt(selectedRow, 0) as? CPhysicsDataGuid ?: continue

                dataAccessor.outputs?.removeIf { it.guid == id }

                tableModel.removeRow(targetTable.convertRowIndexToModel(selectedRow))
            }

            dataAccessor.updatePhysicsSettings()
            dataAccessor.markModified()

            return true
        }

        /**
         * Opens the dialog that edits the selected output.
         *
         * @param event event when performed
         * @param targetTable target table component
         * @return whether the output was changed
         */
        private fun editOutput(event: ActionEvent?, targetTable: JTable): Boolean {
            val vertices = dataAccessor.vertices ?: return false

            // Same vertex-count check as addOutput, run before the row is read.
            if (vertices.size < 2) {
                UUOption.instance.showMessage(Messages.instance.translate("CUB3-1327"))

                return false
            }

            val tableModel: DefaultTableModel = targetTable.getModel() as? DefaultTableModel ?: return false

            val id = (tableModel.getValueAt(targetTable.getSelectedRow(), 0)) as? CPhysicsDataGuid ?: return false
            val parameterCellValue = (tableModel.getValueAt(targetTable.getSelectedRow(), 1) as? ParameterCellValue) ?: return false
            val parameters = CArrayList<CParameterGuid>()
            parameters.add(parameterCellValue.item.guid)

            val vertexValue = parseIntOr(tableModel.getValueAt(targetTable.getSelectedRow(), 2))
            val scaleValue = parseFloatOr(tableModel.getValueAt(targetTable.getSelectedRow(), 3))
            val weightValue = parseIntOr(tableModel.getValueAt(targetTable.getSelectedRow(), 4))
            val sourceType = tableModel.getValueAt(targetTable.getSelectedRow(), 5) as? CPhysicsSourceType ?: return false
            val reverseValue = tableModel.getValueAt(targetTable.getSelectedRow(), 6) as? Boolean ?: return false

            var succeeded = false

            val dialog = PhysicsDialog(Messages.instance.translate("CUBI-0764"))

            val parameterLabel = CLabel(Messages.instance.translate("CUB3-0360"))

            val parameterCombo = createParameterCombo(parameters) {
                dialog.dialog.repaint()
            }

            val typeLabel = CLabel(Messages.instance.translate("CUBI-0872"))

            val typeCombo = createSourceTypeCombo(sourceType)

            val vertexLabel = CLabel(Messages.instance.translate("CUB3-1323"))

            // Same range as in addOutput; the slider starts at the row's stored index.
            val vertexSlider = createIntSlider(vertexValue, 1, (dataAccessor.vertices?.size ?: 1) - 1)

            val scaleLabel = CLabel(Messages.instance.translate("CUB3-1324"))

            val scaleSlider = createFloatSlider(scaleValue)

            val weightLabel = CLabel(Messages.instance.translate("CUB3-1462"))

            val weightSlider = createIntSlider(weightValue, CPhysicsController.getMinWeight().toInt(), CPhysicsController.getMaxWeight().toInt())

            val reverseLabel = CLabel(Messages.instance.translate("CUB3-4165"))

            val reverseBox = CCheckBox().apply { setSelected(reverseValue) }

            dialog.setSize(outputDialogWidth, outputDialogHeight)
            dialog.dialog.modalityType = Dialog.ModalityType.APPLICATION_MODAL
            dialog.dialog.setLocationRelativeTo(viewerPanel.rootComponent)

            val layoutPanel = CVBox()

            buildOutputLayout(
                layoutPanel,
                parameterLabel,
                typeLabel,
                vertexLabel,
                scaleLabel,
                weightLabel,
                reverseLabel,
                parameterCombo,
                typeCombo,
                vertexSlider,
                scaleSlider,
                weightSlider,
                reverseBox
            )

            dialog.setContent(layoutPanel)

            dialog.setOnConfirm {
                val parameterItem = parameterCombo.selectedItem as? ParameterComboItem ?: return@setOnConfirm
                val selectedType = typeCombo.selectedItem as? CPhysicsSourceType ?: return@setOnConfirm
                // Found again by guid on confirm; if the output is gone nothing is recorded or
                // changed.
                val output = dataAccessor.outputs?.firstOrNull { it.guid == id } ?: return@setOnConfirm
                val scale = clampFloat(scaleSlider.value)

                addPhysicsSettingEdit()

                output.destination = parameterItem.item.guid
                output.type = selectedType
                output.vertexIndex = vertexSlider.value

                when (selectedType) {
                    CPhysicsSourceType.SRC_TO_Y -> output.translationScale.y = scale
                    CPhysicsSourceType.SRC_TO_G_ANGLE -> output.angleScale = scale
                    else -> output.translationScale.x = scale
                }

                output.weight = weightSlider.value.toFloat()
                output.isReverse = reverseBox.isSelected

                val row = targetTable.selectedRow
                // Each setValueAt fires an UPDATE that onOutputTableChanged compares with the
                // output, which already holds these values, so no second edit is recorded. That
                // handler takes the type from the output, not the table, so the order of these
                // writes does not matter.
                tableModel.setValueAt(ParameterCellValue(parameterItem.item), row, 1)
                tableModel.setValueAt(selectedType, row, 5)
                tableModel.setValueAt(output.vertexIndex, row, 2)
                tableModel.setValueAt(scale, row, 3)
                tableModel.setValueAt(weightSlider.value, row, 4)
                tableModel.setValueAt(reverseBox.isSelected, row, 6)

                dataAccessor.updatePhysicsSettings()
                dataAccessor.markModified()

                succeeded = true
            }

            dialog.setOnCancel {
                succeeded = false
                dialog.cancel()
            }

            // Same gate as in addOutput.
            dialog.setEnabledCheck { parameterCombo.selectedItem != null && weightSlider.value > 0 }

            dialog.show()

            return succeeded
        }

        /**
         * Resets the value boundaries of the outputs.
         *
         * @param event event when performed
         * @param targetTable target table component
         */
        private fun resetOutputs(event: ActionEvent?, targetTable: JTable): Boolean {
            // Zeroes the boundary values of every output of the selected setting; the table still
            // shows the old values until the next call refreshes columns 7 and 8.
            dataAccessor.resetOutputLimits()

            // Null refreshes the boundary columns through the outputs tab's handler without
            // changing the row selection.
            applySelection(null)

            return true
        }

        /**
         * Normalizes the output scales after confirmation.
         *
         * @param event event when performed
         * @param targetTable target table component
         */
        private fun normalizeOutputs(event: ActionEvent?, targetTable: JTable): Boolean {
            val message = Messages.instance.translate("CUB3-1465")

            // Declining returns true; the popup's adjust action does not read the result.
            if (!UUOption.instance.confirm(message)) {
                return true
            }

            // Sum of the absolute boundary values over all outputs; outputs with bounds (−0.5,
            // 2.0) and (0, 0) give 2.5. With no selected setting the total is null, and the steps
            // below find no outputs to change.
            val total = dataAccessor.outputs?.fold(0.0) { sum, output ->
                sum + (abs(output.valueBelowMinimum) + abs(output.valueExceededMaximum))
            }

            // When every boundary is zero nothing is recorded or changed.
            if (total == 0.0) {
                return false
            }

            addPhysicsSettingEdit()

            // Scales are rounded first, then the table's scale column is refreshed from the
            // outputs, and the boundaries are cleared only afterwards, because roundOutputScales
            // divides by them.
            roundOutputScales()
            refreshOutputTable(targetTable)

            dataAccessor.resetOutputLimits()

            // Pushes the now zero boundary values into columns 7 and 8 of the outputs table.
            applySelection(null)

            dataAccessor.markModified()

            return true
        }

        /** Divides the scale of each [CPhysicsOutput] by its largest boundary value and rounds it. */
        private fun roundOutputScales() {
            // Locale.ROOT gives a dot as decimal mark and grouping is off, so the text parses back
            // with toFloat whatever the default locale; at most three fraction and three integer
            // digits are kept, rounding away from zero.
            val format = DecimalFormat().apply {
                decimalFormatSymbols = DecimalFormatSymbols.getInstance(Locale.ROOT)
                setGroupingUsed(false)
                maximumFractionDigits = 3
                maximumIntegerDigits = 3
                roundingMode = RoundingMode.UP
            }

            for (o in dataAccessor.outputs ?: listOf()) {
                // The divisor is the larger absolute boundary; bounds −0.5 and 2.0 give 2.0, so an
                // SRC_TO_X scale of 3.0 becomes 1.5.
                val scaleValue = max(abs(o.valueBelowMinimum), abs(o.valueExceededMaximum))

                // An output with both boundaries at zero keeps its scale, which also avoids a
                // division by zero.
                if (scaleValue == 0f) continue

                // For a type outside the three handled ones, continue inside the when skips the
                // output.
                val obj = when (o.type) {
                    CPhysicsSourceType.SRC_TO_X -> o.translationScale.x / scaleValue
                    CPhysicsSourceType.SRC_TO_Y -> o.translationScale.y / scaleValue
                    CPhysicsSourceType.SRC_TO_G_ANGLE -> o.angleScale / scaleValue
                    else -> continue
                }

                if (obj == 0f) continue

                try {
                    // The round trip through text applies the format's rounding: 0.12341 prints as
                    // 0.124 and −1.0001 as −1.001, since UP rounds away from zero.
                    val n: Float = format.format(obj).toFloat()

                    when (o.type) {
                        CPhysicsSourceType.SRC_TO_X -> o.translationScale.x = n
                        CPhysicsSourceType.SRC_TO_Y -> o.translationScale.y = n
                        CPhysicsSourceType.SRC_TO_G_ANGLE -> o.angleScale = n
                        else -> o.translationScale.x = n
                    }
                } catch (e: Throwable) {
                    // A formatting or parsing failure leaves that output's scale as it was and the
                    // loop goes on.
                    e.printStackTrace()
                }
            }
        }

        /**
         * Refreshes the scale column of the [CPhysicsOutput] table.
         *
         * @param targetTable target table component
         */
        private fun refreshOutputTable(targetTable: JTable) {
            // Copies each output's current scale into column 3 of its row, choosing the field by
            // the output's type.
            for (row in 0..<targetTable.model.rowCount) {
                val id = targetTable.model.getValueAt(row, 0)

                val o = dataAccessor.outputs?.firstOrNull { it.guid == id } ?: continue
                val v = when (o.type) {
                    CPhysicsSourceType.SRC_TO_X -> o.translationScale.x
                    CPhysicsSourceType.SRC_TO_Y -> o.translationScale.y
                    CPhysicsSourceType.SRC_TO_G_ANGLE -> o.angleScale
                    else -> continue
                }

                // The UPDATE this fires finds the same value in the output, so
                // onOutputTableChanged records nothing.
                targetTable.model.setValueAt(v, row, 3)
            }
        }

        /**
         * Creates a [CSlidableFloat].
         *
         * @param value initial value
         * @param min minimum value
         * @param max maximum value
         * @param additional function called when the value changes
         * @return created [CSlidableFloat]
         */
        private fun createFloatSlider(
            value: Float = 0f,
            min: Float = -999.999f,
            max: Float = 999.999f,
            additional: (Float) -> Unit = {},
        ): CSlidableFloat {
            // The default range of ±999.999 matches clampFloat's default bounds, so a value from a
            // slider with that range is only rounded, not clamped.
            return CSlidableFloat(value).apply {
                setMin(min)
                setMax(max)
                setKeta(3)
                setMouseDragScale(0.1f)
                setPrefWidth(sliderWidth)
                setPrefHeight(sliderHeight)
                // The callback receives the new value on each change; unlike createIntSlider, no
                // updatePhysicsSettings call is made here.
                setOnChanged { additional(it.value) }
            }
        }

        /**
         * Creates a [CSlidableInt].
         *
         * @param value initial value
         * @param min minimum value
         * @param max maximum value
         * @param additional function called when the value changes
         * @return created [CSlidableInt]
         */
        private fun createIntSlider(
            value: Int = 0,
            min: Int = -999,
            max: Int = 999,
            additional: (Int) -> Unit = {},
        ): CSlidableInt {
            return CSlidableInt(value).apply {
                setMin(min)
                setMax(max)
                setMouseDragScale(1.0f)
                setPrefWidth(sliderWidth)
                setPrefHeight(sliderHeight)
                // The handler set here also calls updatePhysicsSettings on the selected setting on
                // every change, including changes to sliders in add and edit dialogs before they
                // are confirmed.
                setOnChanged { additional(it.value); this@PhysicsPanel.dataAccessor.updatePhysicsSettings() }
            }
        }

        /**
         * Converts [Any] to [Int].
         *
         * @param value value to parse
         * @param defaultInt value returned if parsing fails
         * @return parsed [Int]
         */
        internal fun parseIntOr(value: Any?, defaultInt: Int = 0): Int {
            return try {
                // The not-null assertion turns a null cell into an exception, so null, like
                // unparsable text, yields the default; "3.0" also fails toInt and yields the
                // default.
                value!!.toString().toInt()
            } catch (e: Throwable) {
                e.printStackTrace()
                defaultInt
            }
        }

        /**
         * Converts [Any] to [Float].
         *
         * @param value value to parse
         * @param defaultFloat value returned if parsing fails
         * @return parsed [Float]
         */
        internal fun parseFloatOr(value: Any?, defaultFloat: Float = 0f): Float {
            return try {
                // "0.95" gives 0.95; null or "abc" give the default after the stack trace is
                // printed.
                value!!.toString().toFloat()
            } catch (e: Throwable) {
                e.printStackTrace()
                defaultFloat
            }
        }

        /**
         * Clamps the value between the minimum and maximum and rounds it to three decimal places.
         *
         * @param value value to modify
         * @param min minimum value
         * @param max maximum value
         * @param default value returned if the conversion fails
         * @return modified value
         */
        internal fun clampFloat(value: Float, min: Float = -999.999f, max: Float = 999.999f, default: Float = 0f): Float {
            return try {
                // Out-of-range values return the bound unrounded, so 1000.5 gives 999.999;
                // in-range values go through BigDecimal of the float's double value and are
                // rounded to three decimals, so 0.12349 gives 0.123. NaN fails both comparisons
                // and BigDecimal rejects it, so it yields the default.
                when {
                    value < min -> min
                    value > max -> max
                    else -> BigDecimal(value.toDouble()).setScale(3, RoundingMode.HALF_DOWN).toFloat()
                }
            } catch (e: Throwable) {
                e.printStackTrace()
                default
            }
        }

        /**
         * Creates the panel where the normalization range of the physics setting is edited.
         *
         * @return the panel
         */
        private fun createNormalizationPanel(): CWidget {
            // With no selected setting an empty box is returned for this tab.
            val settingSource = dataAccessor.selectedSettingsSource ?: return CVBox()

            return CVBox().apply {
                +CSpacer(4)

                +CScrollPane().apply {
                    +CVBox().apply {
                        // Position

                        val positionMaxAdjusterLabel = CLabel(Messages.instance.translate("CUB3-1466"))
                        val positionMinAdjusterLabel = CLabel(Messages.instance.translate("CUB3-1467"))
                        val positionMaxAdjusterMinLabel = CLabel(Messages.instance.translate("CUB3-1467"))

                        // The max slider works on the negated value: a stored maximum of 10 starts
                        // it at −10 within −999 to 0. Stored values are truncated to Int first, so
                        // 10.7 also starts at −10.
                        val positionMaxAdjusterMin = settingSource.normalizedPositionValueMax.toInt() * -1
                        val positionMaxAdjusterMinValue = -999
                        val positionMaxAdjusterMaxValue = 0

                        val positionMaxAdjuster = createIntSlider(positionMaxAdjusterMin, positionMaxAdjusterMinValue, positionMaxAdjusterMaxValue)

                        // The min slider shows the negated stored minimum within 0 to 999; a
                        // stored minimum of −10 shows as 10.
                        val positionMinAdjusterMax = settingSource.normalizedPositionValueMin.toInt() * -1

                        val positionDefaultAdjusterDefault = settingSource.normalizedPositionDefaultValue.toInt()
                        // The default slider's range is bounded by the two stored limits, and the
                        // change listeners below keep these bounds linked.
                        val positionDefaultAdjusterDefaultMin = positionMinAdjusterMax * -1
                        // Both bounds undo the negation: with a stored minimum of −10 and maximum
                        // of 10, the default slider runs from −10 to 10.
                        val positionDefaultAdjusterDefaultMax = positionMaxAdjusterMin * -1

                        val positionDefaultAdjuster = createIntSlider(positionDefaultAdjusterDefault, positionDefaultAdjusterDefaultMin, positionDefaultAdjusterDefaultMax)

                        // The min slider's lower bound reuses the max slider's upper bound, 0.
                        val positionMinAdjusterMinValue = positionMaxAdjusterMaxValue
                        val positionMinAdjusterMaxValue = 999

                        val positionMinAdjuster = createIntSlider(positionMinAdjusterMax, positionMinAdjusterMinValue, positionMinAdjusterMaxValue)

                        // Angle

                        val angleMaxAdjusterLabel = CLabel(Messages.instance.translate("CUB3-1468"))
                        val angleMaxAdjusterMinLabel = CLabel(Messages.instance.translate("CUB3-1467"))
                        val angleMinAdjusterMaxLabel = CLabel(Messages.instance.translate("CUB3-1467"))

                        // The angle sliders repeat the position scheme on the angle fields.
                        val angleMaxAdjusterMin = settingSource.normalizedAngleValueMax.toInt() * -1
                        val angleMaxAdjusterMinValue = -999
                        val angleMaxAdjusterMaxValue = 0

                        val angleMaxAdjuster = createIntSlider(angleMaxAdjusterMin, angleMaxAdjusterMinValue, angleMaxAdjusterMaxValue)

                        val angleMinAdjusterMax = settingSource.normalizedAngleValueMin.toInt() * -1

                        val angleDefaultAdjusterDefault = settingSource.normalizedAngleDefaultValue.toInt()
                        val angleDefaultAdjusterDefaultMin = angleMinAdjusterMax * -1
                        val angleDefaultAdjusterDefaultMax = angleMaxAdjusterMin * -1

                        val angleDefaultAdjuster = createIntSlider(angleDefaultAdjusterDefault, angleDefaultAdjusterDefaultMin, angleDefaultAdjusterDefaultMax)

                        val angleMinAdjusterMinValue = angleMaxAdjusterMaxValue
                        val angleMinAdjusterMaxValue = 999

                        val angleMinAdjuster = createIntSlider(angleMinAdjusterMax, angleMinAdjusterMinValue, angleMinAdjusterMaxValue)

                        // Fixed-size spacers fill the last layout column of each row.
                        val spacer0 = CSpacer(128)
                        val spacer1 = CSpacer(128)

                        // Event handling

                        positionMaxAdjuster.setOnChanged { changed ->
                            val newValue = changed.value
                            // The stored maximum is the negated slider value as a Double; slider
                            // −15 stores 15.0.
                            settingSource.normalizedPositionValueMax = newValue * -1.0

                            // Moving the max slider sets the default slider's upper bound to the new
                            // max, so the default cannot pass it.
                            positionDefaultAdjuster.setMax(newValue * -1)
                        }

                        positionDefaultAdjuster.setOnChanged { changed ->
                            val it = changed.value
                            // The default value is stored without negation.
                            settingSource.normalizedPositionDefaultValue = it * 1.0

                            // The default value caps the max slider and floors the min slider. The
                            // three sliders are kept in the order -max ≤ -default ≤ -min, the
                            // negated scale of the max and min sliders.
                            positionMaxAdjuster.setMax(it * -1)
                            // A default of 4 caps the max slider at −4, keeping the stored maximum
                            // at 4 or more, and floors the min slider at −4, keeping the stored
                            // minimum at 4 or less.
                            positionMinAdjuster.setMin(it * -1)
                        }

                        positionMinAdjuster.setOnChanged { changed ->
                            val it = changed.value
                            // The stored minimum is the negated slider value; slider 10 stores
                            // −10.0 and the default slider's lower bound becomes −10.
                            settingSource.normalizedPositionValueMin = it * -1.0

                            positionDefaultAdjuster.setMin(it * -1)
                        }

                        angleMaxAdjuster.setOnChanged { changed ->
                            val it = changed.value
                            // Same handling as the position max slider: the stored angle maximum
                            // is the negated value and bounds the angle default slider.
                            settingSource.normalizedAngleValueMax = it * -1.0

                            angleDefaultAdjuster.setMax(it * -1)
                        }

                        angleDefaultAdjuster.setOnChanged { changed ->
                            val it = changed.value
                            // Same as the position default: stored unnegated, capping the angle
                            // max slider and flooring the angle min slider.
                            settingSource.normalizedAngleDefaultValue = it * 1.0

                            angleMaxAdjuster.setMax(it * -1)
                            angleMinAdjuster.setMin(it * -1)
                        }

                        angleMinAdjuster.setOnChanged { changed ->
                            val it = changed.value
                            settingSource.normalizedAngleValueMin = it * -1.0

                            angleDefaultAdjuster.setMin(it * -1)
                        }

                        // GroupLayout is installed on this box's own component; components listed
                        // in the groups below are added to it by the layout.
                        val layout = GroupLayout(jComponent).apply {
                            setAutoCreateGaps(true)
                            setAutoCreateContainerGaps(true)
                        }

                        jComponent.setLayout(layout)

                        // Seven columns: max label, max slider, a label, default slider, a label,
                        // min slider and spacer; the position row and the angle row share each
                        // column.
                        layout.setHorizontalGroup(
                            layout.createSequentialGroup()

                                .addGroup(
                                    layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                        .addComponent(positionMaxAdjusterLabel.jComponent)
                                        .addComponent(angleMaxAdjusterLabel.jComponent)
                                )

                                .addGroup(
                                    layout.createParallelGroup()
                                        .addComponent(positionMaxAdjuster.jComponent)
                                        .addComponent(angleMaxAdjuster.jComponent)
                                )

                                .addGroup(
                                    layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                                        .addComponent(positionMinAdjusterLabel.jComponent)
                                        .addComponent(angleMaxAdjusterMinLabel.jComponent)
                                )

                                .addGroup(
                                    layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                                        .addComponent(positionDefaultAdjuster.jComponent)
                                        .addComponent(angleDefaultAdjuster.jComponent)
                                )

                                .addGroup(
                                    layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                                        .addComponent(positionMaxAdjusterMinLabel.jComponent)
                                        .addComponent(angleMinAdjusterMaxLabel.jComponent)
                                )

                                .addGroup(
                                    layout.createParallelGroup()
                                        .addComponent(positionMinAdjuster.jComponent)
                                        .addComponent(angleMinAdjuster.jComponent)
                                )

                                .addGroup(
                                    layout.createParallelGroup()
                                        .addComponent(spacer0.jComponent)
                                        .addComponent(spacer1.jComponent)
                                )
                        )

                        // Two baseline-aligned rows, position first and angle second.
                        layout.setVerticalGroup(
                            layout.createSequentialGroup()
                                .addGroup(
                                    layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(positionMaxAdjusterLabel.jComponent)
                                        .addComponent(positionMaxAdjuster.jComponent)
                                        .addComponent(positionMinAdjusterLabel.jComponent)
                                        .addComponent(positionDefaultAdjuster.jComponent)
                                        .addComponent(positionMaxAdjusterMinLabel.jComponent)
                                        .addComponent(positionMinAdjuster.jComponent)
                                        .addComponent(spacer0.jComponent)
                                )

                                .addGroup(
                                    layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(angleMaxAdjusterLabel.jComponent)
                                        .addComponent(angleMaxAdjuster.jComponent)
                                        .addComponent(angleMaxAdjusterMinLabel.jComponent)
                                        .addComponent(angleDefaultAdjuster.jComponent)
                                        .addComponent(angleMinAdjusterMaxLabel.jComponent)
                                        .addComponent(angleMinAdjuster.jComponent)
                                        .addComponent(spacer1.jComponent)
                                )
                        )
                    }
                }
            }
        }

        /** Lays out the controls of the [CPhysicsInput] dialog. */
        private fun buildInputLayout(
            layoutPanel: CVBox,
            parameterLabel: CLabel,
            typeLabel: CLabel,
            translationScaleLabel: CLabel,
            weightLabel: CLabel,
            reverseLabel: CLabel,
            parameterCombo: CComboBox<ParameterComboItem>,
            typeCombo: CComboBox<CPhysicsSourceType>,
            translationScaleSlider: CSlidableFloat,
            weightSlider: CSlidableInt,
            reverseBox: CCheckBox,
        ) {
            // Two columns, labels aligned trailing and controls in the second column, with one row
            // per field.
            val layout = GroupLayout(layoutPanel.jComponent).apply {
                setAutoCreateGaps(true)
                setAutoCreateContainerGaps(true)
            }

            layoutPanel.jComponent.setLayout(layout)

            layout.setHorizontalGroup(
                layout.createSequentialGroup()
                    .addGroup(
                        layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                            .addComponent(parameterLabel.jComponent)
                            .addComponent(typeLabel.jComponent)
                            .addComponent(translationScaleLabel.jComponent)
                            .addComponent(weightLabel.jComponent)
                            .addComponent(reverseLabel.jComponent)
                    )
                    .addGroup(
                        layout.createParallelGroup()
                            .addComponent(parameterCombo.jComponent)
                            .addComponent(typeCombo.jComponent)
                            .addComponent(translationScaleSlider.jComponent)
                            .addComponent(weightSlider.jComponent)
                            .addComponent(reverseBox.jComponent)
                    )
            )

            layout.setVerticalGroup(
                layout.createSequentialGroup()
                    .addGroup(
                        layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(parameterLabel.jComponent)
                            .addComponent(parameterCombo.jComponent)
                    )
                    .addGroup(
                        layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(typeLabel.jComponent)
                            .addComponent(typeCombo.jComponent)
                    )
                    .addGroup(
                        layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(translationScaleLabel.jComponent)
                            .addComponent(translationScaleSlider.jComponent)
                    )
                    .addGroup(
                        layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(weightLabel.jComponent)
                            .addComponent(weightSlider.jComponent)
                    )
                    .addGroup(
                        layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(reverseLabel.jComponent)
                            .addComponent(reverseBox.jComponent)
                    )
            )

            // Scale and weight sliders share one width, and each label is linked to its control's
            // height so the rows line up.
            layout.linkSize(SwingConstants.HORIZONTAL, translationScaleSlider.jComponent, weightSlider.jComponent)
            layout.linkSize(SwingConstants.VERTICAL, parameterLabel.jComponent, parameterCombo.jComponent)
            layout.linkSize(SwingConstants.VERTICAL, typeLabel.jComponent, typeCombo.jComponent)
            layout.linkSize(SwingConstants.VERTICAL, translationScaleLabel.jComponent, translationScaleSlider.jComponent)
            layout.linkSize(SwingConstants.VERTICAL, weightLabel.jComponent, weightSlider.jComponent)
            layout.linkSize(SwingConstants.VERTICAL, reverseLabel.jComponent, reverseBox.jComponent)
        }

        /** Lays out the controls of the [CPhysicsVertex] dialog. */
        private fun buildVertexLayout(
            layoutPanel: CVBox,
            radiusLabel: CLabel,
            mobilityLabel: CLabel,
            delayLabel: CLabel,
            accelerationLabel: CLabel,
            radiusSlider: CSlidableInt,
            mobilitySlider: CSlidableFloat,
            delaySlider: CSlidableFloat,
            accelerationSlider: CSlidableFloat,
        ) {
            // Same two-column scheme as the input dialog, with the controls aligned leading.
            val layout = GroupLayout(layoutPanel.jComponent).apply {
                setAutoCreateGaps(true)
                setAutoCreateContainerGaps(true)
            }

            layoutPanel.jComponent.setLayout(layout)

            layout.setHorizontalGroup(
                layout.createSequentialGroup()
                    .addGroup(
                        layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                            .addComponent(radiusLabel.jComponent)
                            .addComponent(mobilityLabel.jComponent)
                            .addComponent(delayLabel.jComponent)
                            .addComponent(accelerationLabel.jComponent)
                    )
                    .addGroup(
                        layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(radiusSlider.jComponent)
                            .addComponent(mobilitySlider.jComponent)
                            .addComponent(delaySlider.jComponent)
                            .addComponent(accelerationSlider.jComponent)
                    )
            )

            layout.setVerticalGroup(
                layout.createSequentialGroup()
                    .addGroup(
                        layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(radiusLabel.jComponent)
                            .addComponent(radiusSlider.jComponent)
                    )
                    .addGroup(
                        layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(mobilityLabel.jComponent)
                            .addComponent(mobilitySlider.jComponent)
                    )
                    .addGroup(
                        layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(delayLabel.jComponent)
                            .addComponent(delaySlider.jComponent)
                    )
                    .addGroup(
                        layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(accelerationLabel.jComponent)
                            .addComponent(accelerationSlider.jComponent)
                    )
            )

            // All four sliders share one width; each label is linked to its slider's height.
            layout.linkSize(
                SwingConstants.HORIZONTAL,
                radiusSlider.jComponent,
                mobilitySlider.jComponent,
                delaySlider.jComponent,
                accelerationSlider.jComponent
            )
            layout.linkSize(SwingConstants.VERTICAL, radiusLabel.jComponent, radiusSlider.jComponent)
            layout.linkSize(SwingConstants.VERTICAL, mobilityLabel.jComponent, mobilitySlider.jComponent)
            layout.linkSize(SwingConstants.VERTICAL, delayLabel.jComponent, delaySlider.jComponent)
            layout.linkSize(SwingConstants.VERTICAL, accelerationLabel.jComponent, accelerationSlider.jComponent)
        }

        /** Lays out the controls of the [CPhysicsOutput] dialog. */
        private fun buildOutputLayout(
            layoutPanel: CVBox,
            parameterLabel: CLabel,
            typeLabel: CLabel,
            vertexLabel: CLabel,
            scaleLabel: CLabel,
            weightLabel: CLabel,
            reverseLabel: CLabel,
            parameterCombo: CComboBox<ParameterComboItem>,
            typeCombo: CComboBox<CPhysicsSourceType>,
            vertexSlider: CSlidableInt,
            scaleSlider: CSlidableFloat,
            weightSlider: CSlidableInt,
            reverseBox: CCheckBox,
        ) {
            // Same two-column scheme as the other dialogs, with six rows.
            val layout = GroupLayout(layoutPanel.jComponent).apply {
                setAutoCreateGaps(true)
                setAutoCreateContainerGaps(true)
            }

            layoutPanel.jComponent.setLayout(layout)

            layout.setHorizontalGroup(
                layout.createSequentialGroup()
                    .addGroup(
                        layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                            .addComponent(parameterLabel.jComponent)
                            .addComponent(typeLabel.jComponent)
                            .addComponent(vertexLabel.jComponent)
                            .addComponent(scaleLabel.jComponent)
                            .addComponent(weightLabel.jComponent)
                            .addComponent(reverseLabel.jComponent)
                    )
                    .addGroup(
                        layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(parameterCombo.jComponent)
                            .addComponent(typeCombo.jComponent)
                            .addComponent(vertexSlider.jComponent)
                            .addComponent(scaleSlider.jComponent)
                            .addComponent(weightSlider.jComponent)
                            .addComponent(reverseBox.jComponent)
                    )
            )

            layout.setVerticalGroup(
                layout.createSequentialGroup()
                    .addGroup(
                        layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(parameterLabel.jComponent)
                            .addComponent(parameterCombo.jComponent)
                    )
                    .addGroup(
                        layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(typeLabel.jComponent)
                            .addComponent(typeCombo.jComponent)
                    )
                    .addGroup(
                        layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(vertexLabel.jComponent)
                            .addComponent(vertexSlider.jComponent)
                    )
                    .addGroup(
                        layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(scaleLabel.jComponent)
                            .addComponent(scaleSlider.jComponent)
                    )
                    .addGroup(
                        layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(weightLabel.jComponent)
                            .addComponent(weightSlider.jComponent)
                    )
                    .addGroup(
                        layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(reverseLabel.jComponent)
                            .addComponent(reverseBox.jComponent)
                    )
            )

            // Vertex, scale and weight sliders share one width; each label is linked to its
            // control's height.
            layout.linkSize(SwingConstants.HORIZONTAL, vertexSlider.jComponent, scaleSlider.jComponent, weightSlider.jComponent)
            layout.linkSize(SwingConstants.VERTICAL, parameterLabel.jComponent, parameterCombo.jComponent)
            layout.linkSize(SwingConstants.VERTICAL, typeLabel.jComponent, typeCombo.jComponent)
            layout.linkSize(SwingConstants.VERTICAL, vertexLabel.jComponent, vertexSlider.jComponent)
            layout.linkSize(SwingConstants.VERTICAL, scaleLabel.jComponent, scaleSlider.jComponent)
            layout.linkSize(SwingConstants.VERTICAL, weightLabel.jComponent, weightSlider.jComponent)
            layout.linkSize(SwingConstants.VERTICAL, reverseLabel.jComponent, reverseBox.jComponent)
        }

        /**
         * Stores the selected tab in the physics setting.
         *
         * @param settingSource physics setting
         * @param tabbedPane tab component
         * @param event [ChangeEvent]
         */
        private fun onTabSelected(settingSource: CPhysicsSettingsSource, tabbedPane: CTabbedPane, event: ChangeEvent?) {
            // Stored in the setting so createTabbedPane can reopen the same tab after the panel is
            // rebuilt.
            settingSource.selectedTabIndex = tabbedPane.jTabbedPane.selectedIndex
        }

        /**
         * Applies an edit of the [CPhysicsInput] table to the inputs.
         *
         * @param targetTable table component where the edit occurred
         * @param physicsEditor panel that records the edit
         * @param e table model event
         */
        private fun onInputTableChanged(targetTable: JTable, physicsEditor: PhysicsPanel, e: TableModelEvent) {
            // The event's first row and column are model indexes; for a single-cell edit they name
            // that cell.
            val changedRow = e.firstRow
            val changedCol = e.column

            // Only UPDATE events are handled; the INSERT and DELETE events from addRow, removeRow
            // and drag and drop pass through, as do whole-row updates whose column is ALL_COLUMNS,
            // −1.
            if (e.type == TableModelEvent.UPDATE) {
                when (changedCol) {
                    2, 3 -> {
                        try {
                            // The cell may hold editor text or a number; toString().toFloat()
                            // handles both, and non-numeric text throws into the catch below,
                            // leaving the input unchanged.
                            val targetValue = (targetTable.model.getValueAt(changedRow, changedCol)).toString().toFloat()
                            val targetId = targetTable.model.getValueAt(changedRow, 0) as CPhysicsDataGuid
                            // A null inputs list makes the not-null assertion throw, and a guid
                            // with no input throws IllegalArgumentException; both end in the catch
                            // without an undo edit.
                            val targetInput = physicsEditor.dataAccessor.inputs!!.firstOrNull { it.guid == targetId } ?: throw IllegalArgumentException()

                            // The type is read from the row's column 4, not from the input;
                            // editInput writes that column before the scale for this reason.
                            val selectedType = targetTable.model.getValueAt(changedRow, 4) as CPhysicsSourceType

                            // Comparing first means rewriting an equal value, as editInput does
                            // through setValueAt, records no undo edit.
                            val isChanged: Boolean = when (changedCol) {
                                2 -> when (selectedType) {
                                    CPhysicsSourceType.SRC_TO_X -> targetInput.translationScale.x != targetValue
                                    CPhysicsSourceType.SRC_TO_Y -> targetInput.translationScale.y != targetValue
                                    CPhysicsSourceType.SRC_TO_G_ANGLE -> targetInput.angleScale != targetValue
                                    else -> false
                                }
                                // The weight cell shows a truncated value, so typing 25 over a
                                // stored 25.4 counts as a change and stores 25.0.
                                3 -> targetInput.weight != targetValue
                                else -> false
                            }

                            if (isChanged) {
                                // The undo edit is recorded before the field is written.
                                physicsEditor.addPhysicsSettingEdit()

                                when (changedCol) {
                                    // Scale
                                    2 -> when (selectedType) {
                                        CPhysicsSourceType.SRC_TO_X -> targetInput.translationScale.x = targetValue
                                        CPhysicsSourceType.SRC_TO_Y -> targetInput.translationScale.y = targetValue
                                        CPhysicsSourceType.SRC_TO_G_ANGLE -> targetInput.angleScale = targetValue
                                        else -> targetInput.translationScale.x = targetValue
                                    }
                                    // Weight
                                    3 -> targetInput.weight = targetValue

                                    else -> Unit
                                }

                                // Only the modified time follows an input cell edit; no
                                // updatePhysicsSettings call is made.
                                physicsEditor.dataAccessor.markModified()
                            }
                        } catch (t: Throwable) {
                            t.printStackTrace()
                        }
                    }

                    // Reverse flag
                    5 -> {
                        try {
                            // A cell value that is not a Boolean is treated as true.
                            val isReversed = targetTable.model.getValueAt(changedRow, changedCol) as? Boolean ?: true

                            val targetId = targetTable.model.getValueAt(changedRow, 0) as CPhysicsDataGuid

                            val targetInput = physicsEditor.dataAccessor.inputs!!.firstOrNull { it.guid == targetId } ?: throw IllegalArgumentException()

                            if (isReversed != targetInput.isReverse) {
                                physicsEditor.addPhysicsSettingEdit()

                                targetInput.isReverse = isReversed

                                physicsEditor.dataAccessor.markModified()
                            }
                        } catch (t: Throwable) {
                            t.printStackTrace()
                        }
                    }

                    else -> Unit
                }
            }
        }

        /**
         * Applies an edit of the vertex table to the vertices.
         *
         * @param modifiedTable table that has changed
         * @param physicsEditor panel that records the edit
         * @param e table model event
         */
        private fun onVerticesTableChanged(modifiedTable: JTable, physicsEditor: PhysicsPanel, e: TableModelEvent) {
            val changedRow = e.firstRow
            val changedCol = e.column

            if (e.type == TableModelEvent.UPDATE) {
                when (changedCol) {
                    2, 3, 4, 5 -> {
                        try {
                            // All four value columns are parsed as Float, so the Int radius cell
                            // 12 becomes 12.0.
                            val v = (modifiedTable.model.getValueAt(changedRow, changedCol)).toString().toFloat()

                            val guid = modifiedTable.model.getValueAt(changedRow, 0) as CPhysicsDataGuid

                            val phv = physicsEditor.dataAccessor.vertices!!.firstOrNull { it.guid == guid } ?: throw IllegalArgumentException()

                            val isChanged = when (changedCol) {
                                // Radius is shown truncated, so typing 12 over a stored 12.5
                                // counts as a change and stores 12.0.
                                2 -> phv.radius != v
                                3 -> phv.mobility != v
                                4 -> phv.delay != v
                                5 -> phv.acceleration != v
                                else -> false
                            }

                            if (isChanged) {
                                physicsEditor.addPhysicsSettingEdit()

                                when (changedCol) {
                                    2 -> {
                                        phv.radius = v

                                        // Only a radius change triggers updatePhysicsSettings;
                                        // mobility, delay and acceleration edits only mark the
                                        // document modified.
                                        physicsEditor.dataAccessor.updatePhysicsSettings()
                                    }

                                    3 -> phv.mobility = v

                                    4 -> phv.delay = v

                                    5 -> phv.acceleration = v

                                    else -> Unit
                                }

                                physicsEditor.dataAccessor.markModified()
                            }
                        } catch (t: Throwable) {
                            t.printStackTrace()
                        }
                    }

                    else -> Unit
                }
            }
        }

        /**
         * Applies an edit of the output table to the outputs.
         *
         * @param modifiedTable table that has changed
         * @param physicsEditor panel that records the edit
         * @param e table model event
         */
        private fun onOutputTableChanged(modifiedTable: JTable, physicsEditor: PhysicsPanel, e: TableModelEvent) {
            val changedRow = e.firstRow
            val changedCol = e.column

            if (e.type == TableModelEvent.UPDATE) {
                when (changedCol) {
                    2 -> {
                        // The vertex index is parsed with toInt, so the cell must hold a whole
                        // number.
                        val v = (modifiedTable.model.getValueAt(changedRow, changedCol)).toString().toInt()

                        val guid = modifiedTable.model.getValueAt(changedRow, 0) as CPhysicsDataGuid

                        val pho = physicsEditor.dataAccessor.outputs!!.firstOrNull { it.guid == guid } ?: throw IllegalArgumentException()

                        // Overwrite vertex index
                        if (pho.vertexIndex != v) {
                            physicsEditor.addPhysicsSettingEdit()

                            pho.vertexIndex = v

                            // A vertex index change updates the physics settings; the scale,
                            // weight and flag branches below only mark the document modified.
                            physicsEditor.dataAccessor.updatePhysicsSettings()

                            physicsEditor.dataAccessor.markModified()
                        }
                    }

                    3, 4 -> {
                        try {
                            val v = (modifiedTable.model.getValueAt(changedRow, changedCol)).toString().toFloat()

                            val guid = modifiedTable.model.getValueAt(changedRow, 0) as CPhysicsDataGuid

                            val pho = physicsEditor.dataAccessor.outputs!!.firstOrNull { it.guid == guid } ?: throw IllegalArgumentException()

                            // The scale is compared with the field chosen by the output's own
                            // type; the type column is not read here.
                            val isChanged = when (changedCol) {
                                3 -> when (pho.type) {
                                    CPhysicsSourceType.SRC_TO_X -> pho.translationScale.x != v
                                    CPhysicsSourceType.SRC_TO_Y -> pho.translationScale.y != v
                                    CPhysicsSourceType.SRC_TO_G_ANGLE -> pho.angleScale != v
                                    else -> false
                                }

                                4 -> pho.weight != v
                                else -> false
                            }

                            if (isChanged) {
                                physicsEditor.addPhysicsSettingEdit()

                                when (changedCol) {
                                    3 -> when (pho.type) {
                                        CPhysicsSourceType.SRC_TO_X -> pho.translationScale.x = v
                                        CPhysicsSourceType.SRC_TO_Y -> pho.translationScale.y = v
                                        CPhysicsSourceType.SRC_TO_G_ANGLE -> pho.angleScale = v
                                        else -> pho.translationScale.x = v
                                    }

                                    4 -> pho.weight = v

                                    else -> Unit
                                }

                                physicsEditor.dataAccessor.markModified()
                            }
                        } catch (t: Throwable) {
                            t.printStackTrace()
                        }
                    }

                    6 -> {
                        try {
                            // A cell value that is not a Boolean is treated as true, as in the
                            // input table.
                            val v = modifiedTable.model.getValueAt(changedRow, changedCol) as? Boolean ?: true

                            val guid = modifiedTable.model.getValueAt(changedRow, 0) as CPhysicsDataGuid

                            val pho = physicsEditor.dataAccessor.outputs!!.firstOrNull { it.guid == guid } ?: throw IllegalArgumentException()

                            if (v != pho.isReverse) {
                                physicsEditor.addPhysicsSettingEdit()

                                pho.isReverse = v

                                physicsEditor.dataAccessor.markModified()
                            }
                        } catch (t: Throwable) {
                            t.printStackTrace()
                        }
                    }

                    else -> Unit
                }
            }
        }
    }

    /**
     * Transfer handler that moves table rows by drag and drop.
     *
     * @property beforeFunction callback executed before the rows are inserted
     * @property afterFunction callback executed after the move has finished
     * @property sortable whether the first row may be moved
     *
     * @param property name of the property passed to [TransferHandler]
     */
    class RowTransferHandler(
        private val beforeFunction: () -> Unit = {},
        private val afterFunction: () -> Unit = {},
        private val sortable: Boolean = true,
        property: String? = null,
    ) : TransferHandler(property) {
        // The flavor uses the JVM-local object MIME type, so the transferred array of row Vectors
        // passes between components of this JVM as the objects themselves.
        private val localObjectFlavor = ActivationDataFlavor(Array<Any>::class.java, DataFlavor.javaJVMLocalObjectMimeType, "Array of items")

        // Selected row indexes taken by createTransferable and kept until exportDone removes those
        // rows.
        private var indices: IntArray? = null

        // Where importData inserted and how many rows; exportDone uses them to shift the source
        // indexes past the inserted rows, then resets both.
        private var addIndex: Int = -1
        private var addCount: Int = 0

        override fun canImport(info: TransferSupport): Boolean {
            // Only drops onto a JTable location are considered; with sortable false a drop at row
            // 0 is refused.
            val dl = info.getDropLocation() as? JTable.DropLocation ?: return false

            if (!sortable && dl.row == 0) {
                return false
            }

            // Only real drops of this flavor are accepted, so clipboard pastes and data from
            // elsewhere are refused.
            return info.isDrop && info.isDataFlavorSupported(localObjectFlavor)
        }

        override fun getSourceActions(c: JComponent): Int {
            // Components other than tables export nothing.
            val t = c as? JTable ?: return NONE

            // With sortable false, a selection on row 0 cannot be dragged.
            if (!sortable && t.getSelectedRow() == 0) {
                return NONE
            }

            // Only MOVE is offered, so a completed drag removes its source rows in exportDone.
            return MOVE
        }

        override fun importData(info: TransferSupport): Boolean {
            if (!canImport(info)) {
                return false
            }

            val dl = info.getDropLocation() as? JTable.DropLocation ?: return false
            val target = info.getComponent() as JTable
            val model = target.getModel() as DefaultTableModel

            // The drop row is the gap chosen under INSERT_ROWS.
            var index = dl.row

            val max = model.getRowCount()

            // A row outside 0 to rowCount is moved to the end; with 5 rows, a row of −1 inserts at
            // 5.
            if (index < 0 || index > max) {
                index = max
            }

            // Kept for exportDone, which runs after this import has finished.
            addIndex = index

            target.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR))

            try {
                // The array of row Vectors built by createTransferable.
                val data = info.getTransferable().getTransferData(localObjectFlavor)
                val nodes = data as? Array<*> ?: throw IllegalStateException()

                // beforeFunction runs once the data is in hand, right before the first insert; in
                // this panel it records the undo edit.
                beforeFunction()

                addCount = nodes.size

                for (nodeData in nodes) {
                    // Rows go in one after another from the drop index and are added to the
                    // selection. The inserted Vector is the model's own row object from the
                    // source, so the row appears twice until exportDone removes the source.
                    val rowIndex = index++
                    model.insertRow(rowIndex, nodeData as Vector<*>)
                    target.getSelectionModel().addSelectionInterval(rowIndex, rowIndex)
                }

                return true
            } catch (t: Throwable) {
                if (DebugFlags.instance.isDebug()) {
                    t.printStackTrace()
                }

                return false
            }
        }

        override fun createTransferable(c: JComponent): Transferable? {
            val t = c as JTable
            val model = t.getModel() as DefaultTableModel

            val list = ArrayList<Any>()

            // View indexes of the selected rows, used directly as model indexes; the tables here
            // have no row sorter, so they match.
            indices = t.getSelectedRows()

            // getDataVector returns the model's own row Vectors, not copies.
            indices?.forEach { index ->
                list.add(model.getDataVector().get(index))
            }

            // DataHandler wraps the array under the same local-object MIME type that canImport
            // checks.
            return DataHandler(list.toTypedArray<Any>(), localObjectFlavor.getMimeType())
        }

        override fun exportDone(c: JComponent, data: Transferable, action: Int) {
            val isMove = (action == MOVE)

            // Removes the source rows of a move
            fun omitSourceRows() {
                // Only a MOVE with captured indexes removes rows.
                if (isMove && indices != null) {
                    c.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR))

                    val t = c as? JTable
                    val model = t?.getModel() as? DefaultTableModel ?: return

                    val tmp = ArrayList<Int>()

                    // Source rows at or after the insert point have moved down by the number of
                    // rows inserted: moving row 4 to gap 1 removes index 5, while moving row 1 to
                    // gap 4 removes index 1. With addCount 0 nothing was inserted and nothing is
                    // removed.
                    if (addCount > 0) {
                        for (i in indices!!) {
                            if (i >= addIndex) {
                                tmp.add(i + addCount)
                            } else {
                                tmp.add(i)
                            }
                        }
                    }

                    // Removed from the highest index down so each removal leaves the remaining
                    // indexes valid.
                    for (i in tmp.reversed()) {
                        model.removeRow(i)
                    }
                }

                // Reset after every export, moved or not, so the next drag starts from a clean
                // state.
                indices = null

                addCount = 0
                addIndex = -1
            }

            omitSourceRows()

            // Runs after every export, including a drag that moved nothing; in this panel it
            // writes the table's order back into the data and marks the document modified.
            afterFunction()
        }
    }

    /**
     * Context menu of the tables.
     *
     * @param disableRows row for which copy and delete are disabled; negative when none
     */
    class TableContextMenu(
        label: String = "",
        val addFunction: ((ActionEvent?, JTable) -> Boolean)? = null,
        val copyFunction: ((ActionEvent?, JTable) -> Boolean)? = null,
        val removeFunction: ((ActionEvent?, JTable) -> Boolean)? = null,
        val changeFunction: ((ActionEvent?, JTable) -> Boolean)? = null,
        val resetFunction: ((ActionEvent?, JTable) -> Boolean)? = null,
        val adjustFunction: ((ActionEvent?, JTable) -> Boolean)? = null,
        private val disableRows: Int = -1,
    ) : JPopupMenu(label) {
        /**
         * Each action finds its table through the popup's invoker. Add scrolls to the last row
         * when the callback reports success, since the dialogs append new rows at the end.
         */
        private val addAction: Action = object : AbstractAction(Messages.instance.translate("CUBI-0994")) {
            override fun actionPerformed(event: ActionEvent?) {
                val table = getInvoker() as JTable

                // A missing addFunction counts as nothing added.
                val isAdded = addFunction?.invoke(event, table) ?: false

                if (isAdded) {
                    val model = table.getModel() as DefaultTableModel
                    table.scrollRectToVisible(table.getCellRect(model.getRowCount() - 1, 0, true))
                }
            }
        }

        /**
         * Unlike the other actions, copy returns quietly when the invoker is not a JTable.
         */
        private val copyAction: Action = object : AbstractAction(Messages.instance.translate("CUBI-0694")) {
            override fun actionPerformed(event: ActionEvent?) {
                val t = getInvoker() as? JTable ?: return

                copyFunction?.invoke(event, t)
            }
        }

        private val removeAction: Action = object : AbstractAction(Messages.instance.translate("CUBI-0135")) {
            override fun actionPerformed(event: ActionEvent?) {
                val t = getInvoker() as JTable

                removeFunction?.invoke(event, t)
            }
        }

        private val changeAction: Action = object : AbstractAction(Messages.instance.translate("CUBI-0598")) {
            override fun actionPerformed(e: ActionEvent?) {
                val t = getInvoker() as JTable

                changeFunction?.invoke(e, t)
            }
        }

        private val resetAction: Action = object : AbstractAction(Messages.instance.translate("CUB3-1469")) {
            override fun actionPerformed(event: ActionEvent?) {
                val table: JTable = getInvoker() as JTable

                resetFunction?.invoke(event, table)
            }
        }

        private val adjustAction: Action = object : AbstractAction(Messages.instance.translate("CUB3-1470")) {
            override fun actionPerformed(event: ActionEvent?) {
                val table: JTable = getInvoker() as JTable

                adjustFunction?.invoke(event, table)
            }
        }

        /**
         * Menu order: add, change when given, copy, a separator, remove, then reset and adjust
         * after one shared separator when either is given.
         */
        init {
            add(addAction)

            if (changeFunction != null) {
                add(changeAction)
            }

            add(copyAction)
            addSeparator()
            add(removeAction)

            if (resetFunction != null) {
                addSeparator()
                add(resetAction)
            }

            if (adjustFunction != null) {
                if (resetFunction == null) {
                    addSeparator()
                }

                add(adjustAction)
            }
        }

        override fun show(invoker: Component, x: Int, y: Int) {
            if (invoker is JTable) {
                // With disableRows negative, copy and remove need at least one selected row;
                // otherwise they are disabled only while that row is the selected one, so with no
                // selection they stay enabled. Change needs a selection in both cases, and an
                // invoker that is not a JTable gets no menu.
                val enabled = when {
                    disableRows < 0 -> invoker.getSelectedRowCount() > 0
                    else -> invoker.getSelectedRow() != disableRows
                }

                copyAction.setEnabled(enabled)
                removeAction.setEnabled(enabled)

                changeAction.setEnabled(invoker.getSelectedRowCount() > 0)

                super.show(invoker, x, y)
            }
        }
    }

    /** Dialog used by the physics panel. */
    inner class PhysicsDialog(
        title: String = "",
        modal: Boolean = true,
        owner: Window? = GuiUtils.instance.getMainFrame()?.jWindow,
    ) : OkCancelDialog(title, modal, owner) {
        /**
         * Installs empty window-opened and window-closed handlers; the owner defaults to the main
         * frame's window when one exists.
         */
        init {
            setOnWindowOpened {}
            setOnWindowClosed {}
        }
    }

    /** Combo box item of a physics setting. */
    data class PhysicsSettingItem(val guid: CPhysicsSettingsGuid, @set:JvmName("name_") var name: String) {
        /**
         * The combo renders this, so renameSetting only has to change name and repaint. As a data
         * class, equality covers both guid and name.
         */
        override fun toString() = name

        /**
         * Declared by hand; the property's generated setter has its JVM name changed to name_, so
         * the two do not collide as setName(String) on the JVM.
         */
        fun setName(name: String) {
            this.name = name
        }
    }

    /** A parameter referenced by the physics tables and combo boxes. */
    data class PhysicsParameterItem(
        val name: String = "",
        val guid: CParameterGuid = CParameterGuid.none(),
    ) {
        override fun toString() = "CPhysicsParameterItem(name=$name, guid=$guid)"

        val parameterGuid: CParameterGuid
            get() = guid

        companion object {
            /**
             * Generates [PhysicsParameterItem] from [CParameter].
             *
             * @param parameter [CParameter] to generate from
             * @return [PhysicsParameterItem]
             */
            fun fromParameter(parameter: CParameter): PhysicsParameterItem {
                // Falls back to the parameter id's text when the parameter's source has no name.
                val name = parameter.source.name ?: parameter.id.toString()

                return PhysicsParameterItem(name, parameter.guid)
            }

            fun from(parameter: CParameter): PhysicsParameterItem = fromParameter(parameter)
        }
    }

    /** Combo box item containing a physics parameter. */
    data class ParameterComboItem(val item: PhysicsParameterItem) {
        /**
         * The parameter combo renders this, so each entry shows the parameter name.
         */
        override fun toString() = item.name
    }

    /** Table cell value of a physics parameter. */
    data class ParameterCellValue(val item: PhysicsParameterItem) {
        /**
         * The tables render this, so parameter cells show the name; as a data class, two cells
         * wrapping equal items are equal.
         */
        override fun toString() = item.name
    }

    companion object {
        /**
         * Builds a new PhysicsContext bound to the given panel on each call; every context reads
         * the same panel's dataAccessor.
         */
        fun getContext(panel: PhysicsPanel): PhysicsContext = panel.PhysicsContext()

        /** the width of the combo box */
        private const val comboWidth = 110

        /** the size of the dialog for naming a physics setting */
        private const val dialogWidth = 240

        /**
         * dialogWidth and dialogHeight size both the add and the rename dialog.
         */
        private const val dialogHeight = 128

        /** the width of the text input field */
        private const val fieldWidth = 160

        /** the size of the [Dialog] for setting [CPhysicsInput] */
        private const val inputDialogWidth = 352

        private const val inputDialogHeight = 248

        /** the size of the [Dialog] for setting vertices */
        private const val vertexDialogWidth = 268

        private const val vertexDialogHeight = 224

        /** the size of the [Dialog] for setting [CPhysicsOutput] */
        private const val outputDialogWidth = 334

        private const val outputDialogHeight = 280

        /** the size of the slider */
        private const val sliderWidth = 76

        /**
         * Preferred slider size shared by every float and int slider built by the two slider
         * factories.
         */
        private const val sliderHeight = 22
    }
}
