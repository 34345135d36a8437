/*
 * Builds the viewer's physics settings panel and keeps it in step with the selected physics
 * setting. The top row holds a combo of the settings in the current setting set, an enable
 * checkbox and three buttons. Below it is a vertical split: a tabbed pane holding the input and
 * settings editors, and the vertex editor. Changes go through settingsModel's source set: they set
 * selectedPhysicsSetting, commit the model, and rebuild or update presetCombo.
 * broadcastSelectGroup then sends EVENT_SELECT_GROUP to all three editors and re-evaluates the
 * three CBlocker wrappers, which block or unblock together. Structural edits first call
 * addNewSettingSet or runCompoundEdit, so each change is on the main undo manager before the set
 * changes.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer.physics

import com.telvifen.core.CopyParam
import com.telvifen.core.id.IdSet
import com.telvifen.cubism.appCtrlImpl.ui.physicsPreset.PhysicsPresetGroup
import com.telvifen.cubism.appCtrlImpl.ui.physicsPreset.PhysicsPresetGroupItem
import com.telvifen.cubism.doc.gameData.physics.CPhysicsController
import com.telvifen.cubism.doc.gameData.physics.CPhysicsSettingsSource
import com.telvifen.cubism.doc.model.id.CPhysicsSettingId
import com.telvifen.cubism.doc.modeling.ui.viewer.ViewerUI_Panel
import com.telvifen.type.CInsets
import com.telvifen.type.CParameterGuid
import com.telvifen.type.CPhysicsSettingsGuid
import com.telvifen.ui.CWidget
import com.telvifen.ui.container.CAbstractPane
import com.telvifen.ui.container.CContainer
import com.telvifen.ui.container.CGridPane
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CSpacer
import com.telvifen.ui.container.CSplitPane
import com.telvifen.ui.container.CTabbedPane
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.container.layout.FillPolicy
import com.telvifen.ui.control.CBlocker
import com.telvifen.ui.control.CCheckBox
import com.telvifen.ui.control.CComboBox
import com.telvifen.ui.control.CDlgButton
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.control.CTextField
import com.telvifen.ui.alignment.Orientation
import com.telvifen.ui.swingImpl.SwingTextFieldImpl
import com.telvifen.ui.window.BoundsKeyManager
import com.telvifen.ui.window.OkCancelDialog
import com.telvifen.ui.window.WindowShowHelper
import com.telvifen.cubism.AppContext
import com.telvifen.util.PlatformUtil
import com.telvifen.util.UUOption
import app.text.Messages

import java.awt.Component
import java.awt.Dialog
import java.awt.Dimension
import java.awt.Window
import java.awt.event.ActionListener
import javax.swing.DefaultComboBoxModel
import javax.swing.DefaultListCellRenderer
import javax.swing.JComboBox
import javax.swing.JList
import javax.swing.MutableComboBoxModel

import jp.lanlanex.util.LayoutPrefs

/**
 * Viewer 物理设置面板：组选择栏 + 设置页签 + 模型区域。
 */
class PhysicsSettingsPanel(viewerPanel: ViewerUI_Panel) {
    private val viewer: ViewerUI_Panel = viewerPanel

    /**
     * Root container built by buildLayout; it is only assigned in init, after every field above it
     * exists.
     */
    private var pane: CAbstractPane
    private val groupBlocker: CBlocker = CBlocker()
    private val inputEditor: PhysicsInputEditor = PhysicsInputEditor(this)
    /**
     * Kotlin runs property initializers in declaration order, so inputEditor must be declared
     * above this line for its widget to be wrapped here; the same holds for the two wrapper panes
     * below.
     */
    private val groupPanel: CContainer = groupBlocker.createBlockableWrapperPane(inputEditor.widget)
    val settingsBlocker: CBlocker = CBlocker()
    private val settingsEditor: PhysicsSettingsEditor = PhysicsSettingsEditor(this)
    private val settingsPanel: CContainer = settingsBlocker.createBlockableWrapperPane(settingsEditor.widget)
    private val modelBlocker: CBlocker = CBlocker()
    private val vertexEditor: PhysicsVertexEditor = PhysicsVertexEditor(this)
    private val modelPanel: CContainer = modelBlocker.createBlockableWrapperPane(vertexEditor.widget)
    /**
     * Gives access to the current setting set, the selected setting, the id handler and commit;
     * nearly every action in this class reads and writes through it.
     */
    private val settingsModel: PhysicsSettingsModel = PhysicsSettingsModel(viewer.mainUI)
    private var groupWidget: CWidget = inputEditor.widget
    var settingsWidget: CWidget = settingsEditor.widget
        private set
    private var modelWidget: CWidget = vertexEditor.widget
    /**
     * Top of the controls row; fpsBox hands it out so the viewer can insert its own control above
     * the combo row.
     */
    val contentBox: CVBox = CVBox()

    private var emptyCallback: (Any?) -> Unit = {}
    /**
     * Starts as a no-op. buildControlsPanel replaces it with a closure that rebuilds presetCombo
     * and syncs the checkbox, and that closure ignores its argument.
     */
    internal var onGroupChanged: (Any?) -> Unit = {}
    /**
     * Assigned only in buildControlsPanel, which init reaches through buildLayout. Items are
     * SettingItem objects added through casts, despite the declared element type.
     */
    private lateinit var presetCombo: JComboBox<MutableComboBoxModel<SettingItem>>
    /**
     * Null until buildLayout runs; selectSettingsTab does nothing while it is null.
     */
    private var tabPane: CTabbedPane? = null
    /**
     * Holds the deep copy taken by copy. paste copies it again on each call, so one copy can be
     * pasted several times.
     */
    private var copiedSetting: CPhysicsSettingsSource? = null

    /**
     * Returns the blockable wrapper, not the raw vertex editor widget, so the split's lower half
     * is covered whenever modelBlocker blocks.
     */
    private fun getModelWidget(): CWidget = modelPanel

    /**
     * 面板结构：工具栏 + 设置页签 + 模型区域。
     */
    init {
        // 输入编辑器发出的事件同步转发给模型编辑器
        inputEditor.setOnEvent { event, value -> vertexEditor.dispatch(event, value) }
        // buildLayout reads settingsModel and assigns presetCombo, tabPane and onGroupChanged, so
        // it has to run after all the property initializers above.
        pane = buildLayout()
        // Sets the initial blocked state of the three editors. It passes false as isEditable's
        // flag, like broadcastSelectGroup; paste and the new-setting dialog use the default true.
        updateBlockers(false)
    }

    val viewerPanel: ViewerUI_Panel
        get() = viewer

    fun getRootPane(): CAbstractPane = pane

    /**
     * 组更新时重建组选择并通知各编辑器，其余事件分发给各编辑器。
     */
    fun handleEvent(eventType: PhysicsEditorPanel.Event, value: Any?) {
        // On a group update, rebuilds the combo through onGroupChanged and then re-broadcasts the
        // selection. Any other event goes, with its value, to the input, settings and vertex
        // editors in that order.
        if (eventType == PhysicsEditorPanel.Event.EVENT_UPDATE_PHYSICS_GROUP) {
            onGroupChanged(PhysicsEditorPanel.Event.EVENT_UNDO_REDO_PHYSICS_DATA_GROUP)
            broadcastSelectGroup()
        } else {
            inputEditor.dispatch(eventType, value)
            settingsEditor.dispatch(eventType, value)
            vertexEditor.dispatch(eventType, value)
        }
    }

    /** Tells every part of the panel that [eventType] happened (see [handleEvent]). */
    fun notifyEvent(eventType: PhysicsEditorPanel.Event, value: Any?) = handleEvent(eventType, value)

    /** The box above the setting controls that the viewer fills with its physics FPS control. */
    fun fpsBox(): CVBox = contentBox

    /** Keeps a copy of the selected physics setting for [paste]. */
    fun copy() {
        // Copies at copy time, so later edits to the selected setting do not change what paste
        // inserts. When no setting is selected, this clears any earlier copy.
        copiedSetting = settingsModel.getSource()?.deepCopy(CopyParam(CopyParam.Mode.DUPLICATE))
    }

    /**
     * Adds a copy of the setting kept by [copy] after the selected setting, under a name not yet
     * used, and selects it.
     */
    fun paste() {
        // paste does nothing if nothing was copied, or if there is no setting set or id handler.
        val copied = copiedSetting ?: return
        val set = settingsModel.getSourceSet() ?: return
        val handler = settingsModel.getHandler() ?: return
        // Records the undo edits before the set is changed.
        runCompoundEdit()
        val copy = copied.deepCopy(CopyParam(CopyParam.Mode.DUPLICATE))
        // Passes createId the copied id together with the ids of every setting now in the set.
        copy.id = handler.createId(copied.id, IdSet().apply {
            for (other in set.sources) {
                add(other.id)
            }
        }) as CPhysicsSettingId
        copy.name = PhysicsDialogUtil.uniqueNameFor(copied.name, settingsModel)
        // A selected setting at index 2 puts the copy at 3. With no selection indexOf gives -1, so
        // the copy is appended; for example, with 5 settings it goes at index 5.
        val index = set.sources.indexOf(settingsModel.getSource())
        set.add(copy, if (index < 0) set.sources.size else index + 1)
        set.selectedPhysicsSetting = copy.guid
        // Commits before onGroupChanged, so the rebuilt combo finds the copy through
        // selectedPhysicsSetting and selects it.
        settingsModel.commit()
        onGroupChanged(null)
        updateBlockers()
    }

    fun refreshSettingsPanel() {
        settingsEditor.reload()
    }

    fun refreshModelPanel() {
        // This reloads the model view through settingsEditor, not through vertexEditor.
        settingsEditor.reloadModel()
    }

    fun selectSettingsTab() {
        val pane = tabPane
        // Selects the settings tab by its component rather than by index.
        pane?.jTabbedPane?.selectedComponent = settingsPanel.jComponent
        tabPane?.repaint()
    }

    /**
     * Records an undoable PhysicsSettingSetEdit for the whole set on the main undo manager. On
     * undo or redo it rebuilds the combo and re-broadcasts the selection. It records nothing when
     * there is no set.
     */
    private fun addNewSettingSet() {
        val set = settingsModel.getSourceSet() ?: return
        val edit = PhysicsSettingSetEdit(set)
        viewer.mainUI.undoManager.addEdit(edit)
        edit.setOnUndoRedo { _ ->
            onGroupChanged(PhysicsEditorPanel.Event.EVENT_UNDO_REDO_PHYSICS_DATA_GROUP)
            broadcastSelectGroup()
        }
    }

    /**
     * Records a PhysicsSettingEdit for the selected setting within its set. Undo or redo only
     * re-broadcasts the selection and does not rebuild the combo. It records nothing without a
     * selection or set.
     */
    private fun duplicateSetting() {
        val source = settingsModel.getSource() ?: return
        val set = settingsModel.getSourceSet() ?: return
        val edit = PhysicsSettingEdit(source, set)
        viewer.mainUI.undoManager.addEdit(edit)
        edit.setOnUndoRedo { _ -> broadcastSelectGroup() }
    }

    /**
     * Groups both edits between begin and end. addSettingsFromGuids calls undo once to drop
     * everything when the user cancels every prompt.
     */
    private fun runCompoundEdit() {
        val manager = viewer.mainUI.undoManager
        manager.begin()
        addNewSettingSet()
        duplicateSetting()
        manager.end()
    }

    private fun buildLayout(): CAbstractPane {
        val box = CVBox()
        box.setSpacing(0)
        box.add(buildControlsPanel())

        tabPane = buildTabs()
        val widget = getModelWidget()
        val tab = tabPane!!
        val top = tab.jComponent
        val bottom = widget.jComponent

        val split = CSplitPane(Orientation.VERTICAL)
        split.jSplitPane.topComponent = top
        split.jSplitPane.bottomComponent = bottom
        // A 10 by 10 minimum lets the divider push either half down to almost nothing without the
        // split refusing to move.
        split.jSplitPane.topComponent.minimumSize = Dimension(10, 10)
        split.jSplitPane.bottomComponent.minimumSize = Dimension(10, 10)
        LayoutPrefs.bindSplitPane("ViewerPhysicsUI", "Panel_splitPane", split.jSplitPane, PANEL_WIDTH)

        box.add(split)
        // Only the split grows vertically; the controls row keeps its preferred height.
        box.setVgrow(split, FillPolicy.ALWAYS)
        return box
    }

    /**
     * Besides building the row, this creates presetCombo and installs the real onGroupChanged
     * closure, so calls to onGroupChanged made before it do nothing.
     */
    private fun buildControlsPanel(): CWidget {
        val label = CLabel(Messages.translate("CUB3-1504"))
        val button = CDlgButton(Messages.translate("CUBI-0994"))
        val button1 = CDlgButton(Messages.translate("CUBI-0694"))
        val checkBox = CCheckBox(Messages.translate("CUBI-1258"))
        // The checkbox starts checked and is disabled when the set is missing or has no settings.
        checkBox.setSelected(true)
        val set = settingsModel.getSourceSet()
        val size = set?.sources?.size ?: 0
        if (size == 0) {
            checkBox.setEnabled(false)
        }
        // Records the undo edit first, then writes the checkbox state to the selected setting's
        // enable (nothing is written when none is selected), then shows the hint.
        checkBox.addOnAction {
            addNewSettingSet()
            settingsModel.getSource()?.enable = checkBox.isSelected
            showGroupEnableOption()
        }
        val button2 = CDlgButton(Messages.translate("CUB3-2672"))

        // Runs after each combo selection: it re-broadcasts the selection and mirrors the new
        // setting's enable flag, showing checked when no setting is selected.
        val function: () -> Unit = {
            broadcastSelectGroup()
            val source = settingsModel.getSource()
            checkBox.setSelected(source?.enable ?: true)
        }

        presetCombo = createPresetCombo(onChange = function)
        // An empty selection (-1) disables the checkbox. Otherwise the setting at the combo's
        // index must exist, because the !! below throws if getSource returns null for it.
        onGroupChanged = { _ ->
            reloadCombo(presetCombo, function)
            if (presetCombo.selectedIndex == -1) {
                checkBox.setEnabled(false)
            } else {
                checkBox.setEnabled(true)
                val source = settingsModel.getSource(presetCombo.selectedIndex)
                checkBox.setSelected(source!!.enable)
            }
        }

        button.addOnAction {
            showNameDialog(presetCombo)
        }
        button1.addOnAction {
            showRenameDialog(presetCombo)
        }
        button2.addOnAction {
            // The group list dialog opens on the current combo index, and its callback rebuilds
            // the combo.
            ViewerPhysics_GroupList(viewerPanel.mainUI.viewerData, { onGroupChanged(null) }).showDialog(
                presetCombo.selectedIndex,
                AppContext.awtFrame()
            )
        }

        val box3 = CVBox()
        box3.apply {
            +contentBox
            +CHBox().apply {
                +CSpacer(4)
                +label
                +CHBox().apply {
                    // Wraps the raw Swing combo so it can sit in the CHBox layout.
                    setJComponent(presetCombo)
                }
                +CSpacer(8)
                +checkBox
                +CSpacer(8)
                +button
                +CSpacer(8)
                +button1
                +CSpacer(8)
                +button2
            }
            +CSpacer(8)
        }

        return box3
    }

    private fun buildTabs(): CTabbedPane {
        val tabs = CTabbedPane()
        tabs.addTab(
            groupPanel,
            Messages.translate("CUB3-1315"),
            toolTip = Messages.translate("CUB3-1307")
        )
        tabs.addTab(
            settingsPanel,
            Messages.translate("CUBI-0764"),
            toolTip = Messages.translate("CUB3-1311")
        )

        // Restores the tab stored on the selected setting only when that index is in range (0 or 1
        // here). The listener writes later tab changes back to this same source object, captured
        // at build time, whichever setting is selected afterwards.
        val source = settingsModel.getSource()
        if (source != null) {
            if (source.selectedTabIndex < tabs.jTabbedPane.tabCount) {
                tabs.jTabbedPane.selectedIndex = source.selectedTabIndex
            }
            tabs.jTabbedPane.addChangeListener { _ ->
                source.selectedTabIndex = tabs.jTabbedPane.selectedIndex
            }
        }
        return tabs
    }

    /**
     * 创建物理设置下拉框并填充条目，绑定选择回调。
     */
    private fun createPresetCombo(onChange: () -> Unit): JComboBox<MutableComboBoxModel<SettingItem>> {
        val box = JComboBox<MutableComboBoxModel<SettingItem>>()
        updateComboWidth(box)
        // The renderer shows each item through SettingItem.toString, which is its name.
        box.setRenderer(SettingCellRenderer())
        populateCombo(box, onChange)
        return box
    }

    /**
     * 填充条目并恢复选中项；没有已选设置时默认选中第一个。
     */
    private fun populateCombo(
        box: JComboBox<MutableComboBoxModel<SettingItem>>,
        onChange: () -> Unit
    ) {
        // Adds one item per setting in set order, so combo index i matches source index i.
        // onComboSelected relies on this when it maps the index back through get(selectedIndex).
        val sources = settingsModel.getSourceSet()?.sources
        if (sources != null) {
            for (source in sources) {
                val item = SettingItem(source.guid.uuidString, source.name)
                val model = box.model
                (model as? MutableComboBoxModel<Any>)?.addElement(item)
            }
        }
        val guid = settingsModel.getSourceSet()?.selectedPhysicsSetting
        // With no stored selection, this selects the first setting and writes its guid back to the
        // set; an empty set leaves nothing selected and no tooltip.
        if (guid == null) {
            val count = settingsModel.getSourceSet()?.sources?.size ?: 0
            if (count > 0) {
                val set = settingsModel.getSourceSet()
                if (set != null) {
                    val source = settingsModel.getSource(0)!!
                    set.selectedPhysicsSetting = CPhysicsSettingsGuid(source.guid.uuidString)
                }
                // This selection happens before the listener is attached at the end, so it does
                // not trigger onComboSelected.
                box.selectedIndex = 0
                box.toolTipText = settingsModel.getSource()?.name
            } else {
                box.selectedIndex = -1
                box.toolTipText = null
            }
        } else {
            // With a stored guid, the matching item is selected and onChange runs once. If no item
            // matches, onChange does not run.
            box.toolTipText = null
            val last = box.model.size - 1
            for (i in 0..last) {
                val element: Any? = box.model.getElementAt(i)
                val item = element as? SettingItem ?: continue
                if (guid.uuidString == item.guid) {
                    box.selectedIndex = i
                    val selected: Any? = box.model.getElementAt(i)
                    box.toolTipText = (selected as? SettingItem)?.name
                    onChange()
                    break
                }
            }
        }
        // The listener is attached last, so the selections made while filling do not reach
        // onComboSelected.
        box.addActionListener { _: java.awt.event.ActionEvent ->
            onComboSelected(box, onChange)
        }
    }

    /**
     * 重建下拉框条目；先移除监听，避免清空和填充时触发选择回调。
     */
    private fun reloadCombo(
        box: JComboBox<MutableComboBoxModel<SettingItem>>,
        onChange: () -> Unit
    ) {
        // Removes every action listener on the combo, including the one from populateCombo. It is
        // replaced below by onComboSelectionUpdated, which does not update the tooltip.
        for (listener: ActionListener in box.actionListeners) {
            box.removeActionListener(listener)
        }
        box.removeAllItems()
        val sources = settingsModel.getSourceSet()?.sources
        if (sources != null) {
            for (source in sources) {
                val item = SettingItem(source.guid.uuidString, source.name)
                val model = box.model
                (model as? DefaultComboBoxModel<Any>)?.addElement(item)
            }
        }
        // Width is recomputed after the items change, so a renamed or added long name widens the
        // combo.
        updateComboWidth(box)
        box.addActionListener { _: java.awt.event.ActionEvent ->
            onComboSelectionUpdated(box, onChange)
        }

        // The selection here is made after the new listener is attached, so any action event from
        // it reaches onComboSelectionUpdated, just as a user choice would.
        val guid = settingsModel.getSource()?.guid ?: run {
            box.selectedIndex = -1
            return
        }

        for (i in 0 until box.model.size) {
            val element: Any? = box.model.getElementAt(i)
            val item = element as? SettingItem ?: continue
            if (item.guid == guid.uuidString) {
                box.selectedIndex = i
                return
            }
        }
    }

    /**
     * 按最长的设置名调整下拉框宽度，限制在最小/最大宽度之间。
     */
    private fun updateComboWidth(box: JComboBox<MutableComboBoxModel<SettingItem>>) {
        // Starts at MIN_COMBO_WIDTH and keeps the widest name in pixels, capped at
        // MAX_COMBO_WIDTH, plus 30. For example, names at most 90 px give 140, a 250 px name gives
        // 280, and a 400 px name gives 330. The height keeps the box's current height.
        var width = MIN_COMBO_WIDTH
        val fontMetrics = box.getFontMetrics(box.getFont())
        settingsModel.getSourceSet()?.sources?.forEach { source ->
            val w = fontMetrics.stringWidth(source.name)
            width = if (w > width) w else width
        }
        box.setPreferredSize(Dimension(minOf(width, MAX_COMBO_WIDTH) + 30, box.height))
    }

    private fun broadcastSelectGroup() {
        inputEditor.dispatch(PhysicsEditorPanel.Event.EVENT_SELECT_GROUP)
        settingsEditor.dispatch(PhysicsEditorPanel.Event.EVENT_SELECT_GROUP)
        vertexEditor.dispatch(PhysicsEditorPanel.Event.EVENT_SELECT_GROUP)
        // Passes false as isEditable's flag, as init does.
        updateBlockers(false)
    }

    /**
     * 新建物理设置的对话框：名称 + 输入预设 + 模型预设。
     */
    private fun showNameDialog(box: JComboBox<MutableComboBoxModel<SettingItem>>) {
        val field = CTextField()
        field.setPrefWidth(NAME_FIELD_WIDTH)
        val inputCombo = settingsModel.getInputPresetCombo()
        val vertexCombo = settingsModel.getVertexPresetCombo()

        val dialog = PhysicsDialog(Messages.translate("CUB3-1505"))
        dialog.setSize(DIALOG_WIDTH, DIALOG_HEIGHT)
        dialog.jDialog.modalityType = Dialog.ModalityType.APPLICATION_MODAL

        val pane = CGridPane()
        pane.margin = CInsets(20)
        pane.cols = 2
        pane.rows = 3
        pane.add(CLabel(Messages.translate("CUB3-1486")))
        pane.add(field)
        pane.add(CLabel(Messages.translate("CUB3-1506")))
        pane.add(inputCombo)
        pane.add(CLabel(Messages.translate("CUB3-1507")))
        pane.add(vertexCombo)

        dialog.setContent(pane)
        dialog.jDialog.setLocationRelativeTo(viewer.rootComponent.parent)
        dialog.setOnConfirm {
            // If the model, handler or set is missing, confirm returns without closing the dialog.
            settingsModel.getModel() ?: return@setOnConfirm
            val handler = settingsModel.getHandler() ?: return@setOnConfirm
            val set = settingsModel.getSourceSet() ?: return@setOnConfirm

            val sources = set.sources
            // The undo edit is recorded before the new setting is added. sources still holds the
            // count from before the add.
            addNewSettingSet()
            // Proposes the controller prefix plus count+1 as the id, for example the prefix
            // followed by 4 when 3 settings exist, and lets createId return the id actually used.
            val id = handler.createId(
                CPhysicsSettingId(CPhysicsController.idPrefix() + (sources.size + 1))
            ) as CPhysicsSettingId
            val source = CPhysicsSettingsSource(id)
            source.name = field.text
            source.setupPhysicsSettings()

            // Presets are applied before the setting is added to the set.
            applyInputPreset(source, inputCombo)
            applyVertexPreset(source, vertexCombo)

            set.add(source)
            set.selectedPhysicsSetting = source.guid

            if (box.model is MutableComboBoxModel<*>) {
                val item = SettingItem(source.guid.uuidString, source.name)
                (box.model as MutableComboBoxModel<Any>).addElement(item)
                // Selecting the new item fires the combo's current listener, which stores the
                // selection and re-broadcasts before commit.
                box.selectedItem = item
            }
            settingsModel.commit()
            updateBlockers()
            // Rebuilds the combo from the set again after commit, so its items match the set even
            // if the model check above skipped adding the item.
            onGroupChanged(null)
            settingsModel.onSettingAdded()
            dialog.dispose()
        }
        dialog.setOnCancel {
            dialog.dispose()
        }
        dialog.setEnabledCheck {
            // OK is enabled only for a non-blank name that settingsModel does not already contain.
            field.text.isNotBlank() && !settingsModel.containsName(field.text)
        }
        WindowShowHelper.showAtBounds(dialog, BoundsKeyManager.Key.ViewerPhysicsUI_Panel)
    }

    /**
     * 所有编辑器可用时解除遮挡，否则遮挡。
     */
    private fun updateBlockers(reload: Boolean = true) {
        // A single editable check decides for all three editors, so they are always blocked or
        // unblocked together.
        if (settingsModel.isEditable(reload)) {
            groupBlocker.unBlock()
            settingsBlocker.unBlock()
            modelBlocker.unBlock()
        } else {
            groupBlocker.block()
            settingsBlocker.block()
            modelBlocker.block()
        }
    }

    /**
     * 复制当前选中设置的对话框，副本插入到原设置之后。
     */
    private fun showRenameDialog(box: JComboBox<MutableComboBoxModel<SettingItem>>) {
        // Needs a selected SettingItem and a setting set; otherwise no dialog opens.
        if (box.selectedIndex < 0) return
        val item = box.selectedItem as? SettingItem ?: return
        val set = settingsModel.getSourceSet() ?: return
        // The suggested name comes from PhysicsDialogUtil.uniqueNameFor applied to the selected
        // setting's name.
        val initial = PhysicsDialogUtil.uniqueNameFor(item.name, settingsModel)

        // The index is captured when the dialog opens, and the copy is placed at index+1 in both
        // the set and the combo, which keeps combo positions matching set positions.
        val index = box.selectedIndex
        val field = CTextField(initial)
        field.setPrefWidth(FIELD_WIDTH)
        field.setText(initial ?: "")
        // On focus, all existing text is selected so typing replaces the suggested name.
        field.setOnFocusGained { event ->
            if (field.text.isNotEmpty()) {
                (event.awtEvent.component as SwingTextFieldImpl).selectAll()
            }
        }

        val dialog = PhysicsDialog(Messages.translate("CUB3-1508"))
        dialog.setSize(SMALL_DIALOG_WIDTH, SMALL_DIALOG_HEIGHT)
        dialog.jDialog.modalityType = Dialog.ModalityType.APPLICATION_MODAL

        dialog.jDialog.setLocationRelativeTo(viewer.rootComponent.parent)
        val row = CHBox()
        row.margin = CInsets(8, 8, 0, 8)
        row.apply {
            +CVBox().apply {
                +CHBox().apply {
                    +CLabel(Messages.translate("CUB3-1486"))
                    +CSpacer(8, 0)
                    +field
                }
            }
        }
        dialog.setContent(row)
        // If the original setting is no longer found by guid, nothing is inserted, but the model
        // is still committed and the dialog closes.
        dialog.setOnConfirm {
            val currentSet = settingsModel.getSourceSet() ?: return@setOnConfirm
            val handler = settingsModel.getHandler() ?: return@setOnConfirm
            val sources = currentSet.sources
            addNewSettingSet()
            // Looks the setting up by the guid of the item that was selected when the dialog
            // opened, in the set captured then.
            val source = set.get(item.guid)
            if (source != null) {
                val copy = source.deepCopy(CopyParam(CopyParam.Mode.DUPLICATE))
                copy.id = handler.createId(source.id, IdSet().apply {
                    for (other in sources) {
                        add(other.id)
                    }
                }) as CPhysicsSettingId
                copy.name = field.text
                currentSet.add(copy, index + 1)
                currentSet.selectedPhysicsSetting = copy.guid

                if (box.model is MutableComboBoxModel<*>) {
                    val newItem = SettingItem(copy.guid.uuidString, copy.name)
                    (box.model as MutableComboBoxModel<Any>).insertElementAt(newItem, index + 1)
                    // Selecting the new item fires the combo listener, which stores the selection
                    // and re-broadcasts. This path does not call onGroupChanged or updateBlockers.
                    box.selectedItem = newItem
                }
            }
            settingsModel.commit()
            dialog.dispose()
        }
        dialog.setOnCancel {
            dialog.dispose()
        }
        // With no setting set the check is false, so OK stays disabled. Otherwise the name must be
        // non-blank and not used by any existing setting.
        dialog.setEnabledCheck {
            val name = field.text
            (settingsModel.getSourceSet()?.sources?.none { it.name == name } ?: false) && name.isNotBlank()
        }
        WindowShowHelper.showAtBounds(dialog, BoundsKeyManager.Key.ViewerPhysicsUI_Panel_2)
    }

    /**
     * 将指定参数的输出拆分到一个新设置中。
     */
    fun addSettingFromGuids(guids: List<CParameterGuid>): Boolean {
        val box = presetCombo
        if (box.selectedIndex < 0) return false
        val item = box.selectedItem as? SettingItem ?: return false

        val index = box.selectedIndex
        val set = settingsModel.getSourceSet() ?: return false
        val source = set.get(item.guid) ?: return false

        val name = PhysicsDialogUtil.showRenameDialog(
            Messages.translate("CUB3-2790"),
            item.name,
            null,
            settingsModel,
            viewer.rootComponent
        ) ?: return false

        runCompoundEdit()
        // copySource places the split setting at index+1; for example, with index 1 selected, the
        // new setting goes to position 2 and the combo selects 2.
        set.selectedPhysicsSetting = copySource(source, name, index, guids).guid

        if (presetCombo.model is MutableComboBoxModel<*>) {
            presetCombo.selectedIndex = index + 1
        }

        settingsModel.commit()
        return true
    }

    /**
     * 每个参数各拆分出一个设置；全部取消时撤销整个编辑。
     */
    fun addSettingsFromGuids(guids: List<CParameterGuid>): Boolean {
        val box = presetCombo
        if (box.selectedIndex < 0) return false
        val item = box.selectedItem as? SettingItem ?: return false

        var index = box.selectedIndex
        val set = settingsModel.getSourceSet() ?: return false
        val source = set.get(item.guid) ?: return false

        runCompoundEdit()

        val total = guids.size
        val created = ArrayList<CPhysicsSettingsSource>()
        for ((i, guid) in guids.withIndex()) {
            val param = settingsModel.getModelContext().getCurrentModel().parameterSourceSet.get(guid)
            // Suggests the parameter's name, falling back to the selected setting's name when the
            // parameter or its name is missing. The title counts from 1, as in "2 / 3".
            val paramName = param?.nameOrShortIdString ?: item.name
            val title = Messages.translate("CUB3-2791") +
                    " " +
                    (i + 1) +
                    " / " +
                    total

            val name = PhysicsDialogUtil.showRenameDialog(
                title,
                paramName,
                null,
                settingsModel,
                viewer.rootComponent
            )
            if (name != null) {
                val created1 = copySource(source, name, index, listOf(guid))
                index++
                created.add(created1)
            }
        }

        val last = created.lastOrNull()
        if (last == null) {
            // No setting was created, so one undo drops the edits recorded by runCompoundEdit
            // before the result is committed.
            viewer.mainUI.undoManager.undo()
            settingsModel.commit()
            return false
        }

        set.selectedPhysicsSetting = last.guid

        if (presetCombo.model is MutableComboBoxModel<*>) {
            presetCombo.selectedIndex = index
        }

        settingsModel.commit()
        return true
    }

    /**
     * 复制设置并插入到 index 之后：副本只保留指定参数的输出，原设置移除这些输出。
     */
    private fun copySource(
        source: CPhysicsSettingsSource,
        name: String,
        index: Int,
        guids: List<CParameterGuid>
    ): CPhysicsSettingsSource {
        val set = settingsModel.getSourceSet() ?: throw NullPointerException("PhysicsSettingSet not found.")
        val handler = settingsModel.getHandler() ?: throw NullPointerException("Physics Handler not found.")
        val sources = set.sources

        val copy = source.deepCopy(CopyParam(CopyParam.Mode.DUPLICATE))
        copy.id = handler.createId(source.id, IdSet().apply {
            for (other in sources) {
                add(other.id)
            }
        }) as CPhysicsSettingId
        copy.name = name
        // The copy is inserted at index+1 in the set, and the combo item goes to the same position
        // below, so combo and set indices stay aligned.
        set.add(copy, index + 1)

        // Destinations are matched with guids.contains, which relies on CParameterGuid equality.
        copy.outputs.removeIf { !guids.contains(it.destination) }

        if (presetCombo.model is MutableComboBoxModel<*>) {
            val item = SettingItem(copy.guid.uuidString, copy.name)
            (presetCombo.model as MutableComboBoxModel<Any>).insertElementAt(item, index + 1)
        }

        source.outputs.removeIf { guids.contains(it.destination) }

        return copy
    }

    private fun applyInputPreset(
        source: CPhysicsSettingsSource,
        box: CComboBox<PhysicsPresetGroupItem>
    ) {
        // Sends the preset event with null first. The named event follows only when the preset is
        // copied into source below.
        inputEditor.dispatch(PhysicsEditorPanel.Event.EVENT_UPDATE_PRESET_INPUT, null)

        val selected = box.getSelectedItem()
        if (selected == null || selected.isEnabled) return

        source.setInputSettingFromPreset(selected)
        inputEditor.dispatch(PhysicsEditorPanel.Event.EVENT_UPDATE_PRESET_INPUT, selected.name)

        // Unlike the vertex preset, the input preset is also passed to settingsModel.applyPreset.
        settingsModel.applyPreset(selected)
    }

    private fun applyVertexPreset(
        source: CPhysicsSettingsSource,
        box: CComboBox<PhysicsPresetGroup>
    ) {
        // Same flow as applyInputPreset, for the vertex editor, but without a settingsModel call.
        vertexEditor.dispatch(PhysicsEditorPanel.Event.EVENT_UPDATE_PRESET_PHYSICS_MODEL, null)

        val selected = box.getSelectedItem()
        if (selected == null || selected.isEnabled) return

        source.setVertexSettingFromPreset(selected)
        vertexEditor.dispatch(PhysicsEditorPanel.Event.EVENT_UPDATE_PRESET_PHYSICS_MODEL, selected.name)
    }

    fun refresh() {
        vertexEditor.refresh()
    }

    /** Tells every editor which group (setting) is selected now. */
    internal fun refreshGroups() = broadcastSelectGroup()

    /**
     * Listener for the combo built by populateCombo. It maps the combo index to the setting at
     * that position, stores its guid (or null when there is none), refreshes the tooltip from the
     * newly selected setting, and then runs onChange.
     */
    private fun onComboSelected(
        box: JComboBox<MutableComboBoxModel<SettingItem>>,
        onChange: () -> Unit
    ) {
        val set = settingsModel.getSourceSet()
        if (set != null) {
            val guid = settingsModel.getSourceSet()?.get(box.selectedIndex)?.guid
            set.selectedPhysicsSetting = guid
        }
        val source = settingsModel.getSource()
        box.toolTipText = source?.name
        onChange()
    }

    /**
     * Listener installed by reloadCombo. It stores the selection the same way as onComboSelected
     * but leaves the tooltip unchanged.
     */
    private fun onComboSelectionUpdated(
        box: JComboBox<MutableComboBoxModel<SettingItem>>,
        onChange: () -> Unit
    ) {
        val set = settingsModel.getSourceSet()
        if (set != null) {
            val guid = settingsModel.getSourceSet()?.get(box.selectedIndex)?.guid
            set.selectedPhysicsSetting = guid
        }
        onChange()
    }

    /**
     * 面板使用的对话框，打开/关闭时通知场景。
     */
    inner class PhysicsDialog(
        title: String = "",
        modal: Boolean = true,
        window: Window? = AppContext.cFrame()?.jWindow
    ) : OkCancelDialog(title, modal, window) {
        init {
            // Always-on-top is switched on while the dialog is open, only on platforms that need
            // it.
            setOnWindowOpened {
                // The platform check runs each time the window opens or closes, so the
                // always-on-top state is set and cleared in pairs.
                if (PlatformUtil.keepsDialogsOnTop()) {
                    setAlwaysOnTop(true)
                }
            }
            setOnWindowClosed {
                if (PlatformUtil.keepsDialogsOnTop()) {
                    setAlwaysOnTop(false)
                }
            }
        }
    }

    /**
     * 选中的条目以名称作为提示文字。
     */
    inner class SettingCellRenderer : DefaultListCellRenderer() {
        override fun getListCellRendererComponent(
            list: JList<*>?,
            value: Any?,
            index: Int,
            isSelected: Boolean,
            cellHasFocus: Boolean
        ): Component {
            // Clears the list tooltip on every render so an old name does not stay after the
            // selection moves.
            list?.toolTipText = null
            // Index -1 is the combo's closed display cell; only a selected row in the open list
            // sets the tooltip, using the item's text, which for a SettingItem is its name.
            if (isSelected && -1 < index) {
                val s = value?.toString()
                if (s != null && s.isNotBlank()) {
                    list?.toolTipText = s
                }
            }
            return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus)
        }
    }

    /**
     * 下拉框条目：设置的 GUID 与名称。
     */
    class SettingItem(val guid: String, val name: String) {
        /**
         * The item's text is its name, which the combo and the renderer's tooltip both show.
         */
        override fun toString(): String {
            return name
        }

        /**
         * Combines both fields to match equals; for example, a guid hash of 2 and a name hash of 5
         * give 2*31+5 = 67.
         */
        override fun hashCode(): Int {
            return guid.hashCode() * 31 + name.hashCode()
        }

        /**
         * Two items are equal only when both guid and name match, so an item for a renamed setting
         * is not equal to its older item.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is SettingItem) return false
            return guid == other.guid && name == other.name
        }
    }

    companion object {
        /**
         * Passed to LayoutPrefs.bindSplitPane together with the split pane.
         */
        private val PANEL_WIDTH: Int = 300
        private val MIN_COMBO_WIDTH: Int = 110
        private val MAX_COMBO_WIDTH: Int = 300
        val DIALOG_WIDTH: Int = 390
        val DIALOG_HEIGHT: Int = 200
        val NAME_FIELD_WIDTH: Int = 160
        val SUB_DIALOG_WIDTH: Int = 260
        val SUB_DIALOG_HEIGHT: Int = 128
        val SUB_FIELD_WIDTH: Int = 160
        private val SMALL_DIALOG_WIDTH: Int = 240
        private val SMALL_DIALOG_HEIGHT: Int = 128
        private val FIELD_WIDTH: Int = 160
        private val GROUP_WIDTH: Int = 352
        private val MODEL_WIDTH: Int = 248
        private val ROW_HEIGHT: Int = 268
        private val BUTTON_HEIGHT: Int = 224
        private val TAB_PANE_WIDTH: Int = 334
        private val WIDE_WIDTH: Int = 280
        private val LABEL_WIDTH: Int = 76
        private val LINE_HEIGHT: Int = 22
        private val DEFAULT_WIDTH: Int = 300
        private val DEFAULT_HEIGHT: Int = 400
        /**
         * Fixed once when the companion object is initialized: 40 on platforms where
         * PlatformUtil.needsHeaderOffset is true, otherwise 0.
         */
        val PLATFORM_OFFSET: Int = if (PlatformUtil.needsHeaderOffset()) {
            40
        } else {
            0
        }

        /**
         * Called after each checkbox toggle. It passes UUOption.showHint three joined messages, a
         * title message, a fixed key string and true.
         */
        fun showGroupEnableOption() {
            UUOption.showHint(
                Messages.translate("CUB3-2792") +
                        Messages.translate("CUB3-2793") +
                        Messages.translate("CUB3-3618"),
                Messages.translate("CUB3-2795"),
                "com.telvifen.cubism.doc.modeling.ui.viewer.physics.ViewerPhysicsUI_Panel.groupEnable",
                true
            )
        }
    }
}
