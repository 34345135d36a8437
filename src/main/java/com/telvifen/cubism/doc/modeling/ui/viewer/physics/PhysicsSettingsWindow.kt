/*
 * Shows a dialog for choosing which model parameters feed a physics setting as inputs or take its
 * outputs. Construction lays out the expand, add and remove buttons above a scrolling list, and
 * reads the GUIDs that the selected physics setting already uses. Each read of parameters rebuilds
 * the ParameterGroupPanel from the current document with those GUIDs checked, updates the buttons
 * and shows the dialog. OK then gathers the checked items into CParameter objects and stores them
 * as the result. The panel's listeners call back into updateControls and notifyModified.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer.physics

import app.text.Messages
import com.telvifen.cubism.doc.IDocument
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.param.CParameter
import com.telvifen.cubism.doc.model.param.CParameterSet
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.doc.modeling.ui.viewer.ViewerData
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.graphics.HiDPIUtils
import com.telvifen.graphics.ResolutionImageSet
import com.telvifen.type.CInsets
import com.telvifen.type.CParameterGroupGuid
import com.telvifen.type.CParameterGuid
import com.telvifen.type.CSize
import com.telvifen.ui.CWidget
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CScrollPane
import com.telvifen.ui.container.CSpacer
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.container.layout.FillPolicy
import com.telvifen.ui.control.CButton
import com.telvifen.ui.control.CTwoStateIconButton
import com.telvifen.ui.window.AppDialog
import com.telvifen.ui.window.BoundsKeyManager
import com.telvifen.ui.window.CWindow

class PhysicsSettingsWindow(private val type: IoType, private val viewer: ViewerData, parent: CWindow?) : AppDialog(parent) {
    // Reading this shows the dialog and returns the parameters chosen with OK
    var parameters: List<CParameter>? = null
        get() {
            // The tree is rebuilt from the current document on every read, so it shows the
            // parameters as they are now.
            reloadFromDocument()
            updateControls()
            show2(BoundsKeyManager.BoundsKey.ViewerPhysicsUiUtil_ParamAdd)
            // This stays null unless the OK condition has stored a list, either in this showing or
            // in an earlier one.
            return field
        }
        private set

    private val mainBox: CVBox = CVBox()
    private val pack: CECompletePack = viewer.completePack

    private val paramListBox: CVBox = CVBox()
    private val scrollPane: CScrollPane = CScrollPane(paramListBox)

    private val addButton: CButton = CButton(addLabel)
    private val removeButton: CButton = CButton(removeLabel)

    /**
     * The main face shows the right caret and expands the groups, and the sub face shows the down
     * caret and collapses them.
     */
    private val expandButton: CTwoStateIconButton =
        CTwoStateIconButton(caretRightIcon, null, null, { groupPanel?.setExpanded(true) }, caretDownIcon, null, null, { groupPanel?.setExpanded(false) }, false)
    private var groupPanel: ParameterGroupPanel? = null
    /**
     * These GUIDs are checked when the panel is built, and they are set once in init from the
     * selected physics setting.
     */
    private var selectedGuids: List<CParameterGuid>? = null

    companion object {
        enum class IoType {
            typeInput,
            typeOutput
        }

        private val addLabel = Messages.instance.translate("CUBI-0368")
        private val removeLabel = Messages.instance.translate("CUB3-3233")

        private val caretDownIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/CaretDownCircle_24x24_Default.png"))
        private val caretRightIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/CaretRightCircle_24x24_Default.png"))

        // Collects the GUIDs of checked parameter items, descending into folders
        private fun collectGuids(list: MutableList<CParameterGuid>, list1: List<ParameterTreeView>?) {
            if (list1 == null) return
            // Works on a copy and skips items that are neither folders nor parameter items. For
            // example, a folder holding checked A and unchecked B, followed by checked C, yields
            // [A, C].
            val queue = ArrayList<ParameterTreeView>(list1)
            while (queue.isNotEmpty()) {
                val w1 = queue.removeAt(0)
                if (w1 is FolderItem) {
                    collectGuids(list, w1.children)
                } else if (w1 is ParameterItem) {
                    if (w1.isChecked()) {
                        list.add(w1.source.guid)
                    }
                }
            }
        }
    }

    /**
     * The result follows the order of the model's parameter set, not the order of checking, and
     * checked GUIDs with no matching parameter are dropped. Always returns true.
     */
    private fun collectSelectedParameters(): Boolean {
        val l1 = ArrayList<CParameterGuid>()
        collectGuids(l1, groupPanel?.items)
        val set = CParameterSet.allParameters(viewer.renderer.model)
        val list = ArrayList<CParameter>()
        for (parameter in set) {
            if (l1.contains(parameter.source.guid)) {
                list.add(parameter)
            }
        }
        parameters = list
        rebuildItems()
        return true
    }

    /**
     * Runs as the close condition and always returns true.
     */
    private fun updateList(): Boolean {
        rebuildItems()
        return true
    }

    init {
        val title = when (type) {
            IoType.typeInput -> Messages.instance.translate("CUB3-1483")
            IoType.typeOutput -> Messages.instance.translate("CUB3-1501")
        }
        setTitle2(title)
        this.dialog.minSize = CSize(300, 200)
        setMainWidget(mainBox)
        setOkCondition { collectSelectedParameters() }
        addOkButton()
        setCloseCondition { updateList() }
        addCloseButton()
        mainBox.setPadding(CInsets(5, 5, 5, 5))
        val buttonBox = CHBox()
        buttonBox.setPadding(CInsets(0, 0, 5, 0))
        with(buttonBox) { +expandButton }
        val spacer = CSpacer()
        buttonBox.setHgrow(spacer, FillPolicy.ALWAYS)
        with(buttonBox) { +spacer }
        addButton.addOnAction { applyCheckState(true) }
        with(buttonBox) { +addButton }
        removeButton.addOnAction { applyCheckState(false) }
        with(buttonBox) { +removeButton }
        with(mainBox) { +buttonBox }
        with(mainBox) { +scrollPane }
        mainBox.setVgrow(scrollPane, FillPolicy.ALWAYS)
        // No panel exists yet, because the tree is first built when parameters is read.
        clearGroupView()
        pack()
        // This is set after pack so that the fixed 400 by 550 size replaces the packed size.
        this.dialog.setSize(400, 550)
        val settingSourceSet = viewer.renderer.modelSource.physicsSettingsSourceSet
        // Construction fails with IllegalStateException when no physics setting is selected or
        // when the selected one has no source.
        val setting = settingSourceSet.selectedPhysicsSetting ?: throw IllegalStateException("illegal state : cant find physics setting.")
        val source = settingSourceSet.get(setting) ?: throw IllegalStateException("illegal state : cant find physics setting.")
        // Inputs are matched by their source parameter and outputs by their destination parameter.
        selectedGuids = when (type) {
            IoType.typeInput -> source.getInputs().map { it.getSource() }
            IoType.typeOutput -> source.getOutputs().map { it.getDestination() }
        }
        refreshSelection()
    }

    private fun applyCheckState(check: Boolean) {
        // Add checks every item in the panel at once and Remove unchecks them all; either way the
        // document is then marked as modified.
        groupPanel?.setChecked(check)
        notifyModified()
    }

    private fun notifyModified() {
        // Without a current document, only the canvas is repainted.
        pack.getCurrentDoc()?.updateLastModifiedTime()
        pack.getUpdateManager().repaintCanvas()
    }

    private fun rebuildItems() {
        mainBox.removeAll()
        addParameterItems()
    }

    private fun updateControls() {
        groupPanel?.refresh()
        // True when every group is collapsed or no panel exists, and in that case the button shows
        // its expand face.
        val expanded = groupPanel?.isAllCollapsed() ?: true
        expandButton.setState(if (expanded) CTwoStateIconButton.State.MAIN else CTwoStateIconButton.State.SUB)
        val size = groupPanel?.items?.size ?: 0
        // Add and Remove are enabled only when the panel has top-level items, so both stay
        // disabled when there is no base group.
        val enabled = size != 0
        addButton.setEnabled(enabled)
        removeButton.setEnabled(enabled)
    }

    private fun reloadFromDocument() {
        val modelSource = findModelSource(pack.getCurrentDoc())
        clearGroupView()
        if (modelSource != null) {
            buildGroupView(modelSource)
        }
        refreshSelection()
        dialog.repaint()
    }

    private fun clearGroupView() {
        paramListBox.removeAll()
        groupPanel = null
    }

    private fun buildGroupView(source: CModelSource) {
        val baseGroup = source.getParameterGroupSet().groups.firstOrNull { it.guid == CParameterGroupGuid.baseGuid() }
        // Without the base parameter group no panel is made, and the list stays empty.
        if (baseGroup == null) return
        val panel = ParameterGroupPanel(selectedGuids, paramListBox, baseGroup)
        panel.addChangeListener { updateControls() }
        panel.addModifyListener { notifyModified() }
        groupPanel = panel
    }

    private fun findModelSource(document: IDocument?): CModelSource? {
        // Returns null, which leaves the list empty, for documents that are not modeling documents
        // and while the form animation handler is in modeling edit mode.
        if (document == null) return null
        if (document is CModelingDocument) {
            val model = document.getCurrentEditMode().getCurrentModel()
            val formAnimationHandler = model?.getFormAnimationHandler()
            if (model != null && formAnimationHandler != null) {
                if (formAnimationHandler.isModelingEditMode()) {
                    return null
                }
            }
            // A missing model or handler still yields the document's model source.
            return document.getModelSource()
        } else {
            return null
        }
    }

    /** What the main box shows (the button row and the parameter list), put back by [addParameterItems]. */
    private val mainItems: List<CWidget> = mainBox.children.toList()

    private fun addParameterItems() {
        for (item in mainItems) {
            with(mainBox) { +item }
        }
        // Vgrow is set again after the widgets are re-added, so the scroll pane keeps taking the
        // spare height.
        mainBox.setVgrow(scrollPane, FillPolicy.ALWAYS)
    }

    /** The rows show the checks of the parameters. */
    private fun refreshSelection() {
        groupPanel?.refresh()
    }
}
